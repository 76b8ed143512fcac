/*
 * Coordinator link stored in WorkerFinder.connections under the coordinator's address; on an I/O
 * error it sets that entry to null, which pingCoordinators treats as absent and redials, then
 * notifies the finder's observers.
 */
package com.alvilia.imogen.builder.slaves;

import java.io.IOException;
import java.nio.channels.SocketChannel;

final class CoordinatorConnection extends Client
{
    private WorkerFinder finder;
    private final String host;

    CoordinatorConnection(final WorkerFinder finder, final SocketChannel channel, final String host) {
        super(channel);
        this.finder = finder;
        this.host = host;
    }

    @Override
    public final void onError(final IOException ex) {
        synchronized (this.finder.connections) {
            this.finder.connections.put(this.host, null);
        }
        this.finder.notifyChanged();
    }
}
