/*
 * Completes a slave connection by switching its channel to blocking mode and passing it to the
 * context listener's handleSlave with the host, params, tags and state id. If the switch fails, it
 * logs the error and closes the context instead.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.utils.StringMap;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Set;

final class SlaveHandshake implements Runnable {

    SlaveHandshake(ReadingParamsState state, SocketChannel channel, StringMap params, Set tags) {
        this.state = state;
        this.channel = channel;
        this.params = params;
        this.tags = tags;
    }

    private final SocketChannel channel;
    private final Set tags;
    private final StringMap params;
    private ReadingParamsState state;

    public final void run() {
        try {
            // The channel leaves non-blocking mode before it is handed to handleSlave.
            channel.configureBlocking(true);
        } catch (IOException ex) {
            Logger2.getInstance().warn(ex.toString());
            state.context.close();
            return;
        }
        // Reached only when the mode switch succeeded; the host comes from the shared context, not
        // from the channel.
        state.context.listener.handleSlave(channel, state.context.host, params, tags, state.id);
    }
}
