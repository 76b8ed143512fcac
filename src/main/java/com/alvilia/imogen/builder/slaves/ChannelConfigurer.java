package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.utils.Settings;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * ChannelConfigurer.
 * 
 * Makes the returned channel blocking for the socket readers.
 * 
 */
final class ChannelConfigurer implements Runnable {
    private ReadingParamsState state;
    private final SocketChannel channel;
    private final Settings properties;
    private final Set thumbprints;



    /**
     * Constructor.
     * 
     * @param state the state
     * @param channel the channel
     * @param properties the properties
     * @param thumbprints the thumbprints
     */
    ChannelConfigurer(ReadingParamsState state, SocketChannel channel, Settings properties,
            Set thumbprints) {
        this.state = state;
        this.channel = channel;
        this.properties = properties;
        this.thumbprints = thumbprints;
    }

    /**
     * Executes the slave adder's completion.
     * 
     * @see Runnable#run()
     */
    public void run() {
        try {
            // Blocking mode is set on the thread that runs this, right before the channel goes to
            // the slave server's blocking readers.
            channel.configureBlocking(true); /*
                                             * config it now due to thread hand
                                             * over
                                             */
        } catch (IOException e) {
            Logger2.getInstance().warn(e.toString());
            // The addSlave call below is skipped when configureBlocking fails.
            state.slave.close();
            return;
        }
        state.slave.server.addSlave(channel, state.slave.address, properties, thumbprints, state.mode);
    }
}
