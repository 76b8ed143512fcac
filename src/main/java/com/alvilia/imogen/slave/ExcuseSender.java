/*
 * Sends one message on its own thread to port 8111 of the given address. It opens a channel,
 * writes the integer 2 followed by the excuse string, and flushes. The writer and channel are
 * closed whether or not the connection succeeded.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.builder.socket.SocketFileWriter;
import com.alvilia.imogen.io.IoUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class ExcuseSender extends Thread {

    private String excuse;
    private InetAddress address;

    public ExcuseSender(InetAddress address, String excuse) {
        this.address = address;
        this.excuse = excuse;
        setName("Excuse Sender");
    }

    @Override
    public final void run() {
        SocketChannel channel = null;
        SocketFileWriter commandWriter = null;
        try {
            channel = SocketChannel.open();
            channel.socket().setSoTimeout(500);
            channel.connect(new InetSocketAddress(address, 8111));
            if (channel.isConnected()) {
                commandWriter = new SocketFileWriter(channel);
                // Code 2 comes before the string, while the greeting in SlaveWorker.serve opens
                // with code 1.
                commandWriter.writeInt(2);
                commandWriter.writeString(excuse);
                commandWriter.flush();
            }
        } catch (IOException e) {
        } finally {
            // Any IOException from opening, connecting or writing is swallowed. The writer is
            // closed before the channel it wraps.
            IoUtils.closeQuietly(commandWriter);
            IoUtils.closeQuietly(channel);
        }
    }

}
