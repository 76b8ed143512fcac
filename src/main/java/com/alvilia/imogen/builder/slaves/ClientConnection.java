package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.channel.state.StateMachine;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;

/**
 * Handler representing an incoming connection from a host.
 */
public final class ClientConnection extends StateMachine {

    /**
     * Our parent.
     */
    SlaveListener server;

    /**
     * IP address.
     */
    InetAddress address;

    /**
     * Create new anonymous connection.
     */
    ClientConnection(SlaveListener server, SocketChannel channel) {
        super(channel, 1024);
        this.server = server;
        // The remote address is captured once here and used by describe and by ExcuseReader's log
        // line.
        address = channel.socket().getInetAddress();
        // Each incoming connection starts in ReadingModeState.
        start(new ReadingModeState(this));
    }

    /**
     * Describe connection.
     */
    @Override
    public final String describe() {
        return "Connection from " + address.getHostAddress();
    }

}
