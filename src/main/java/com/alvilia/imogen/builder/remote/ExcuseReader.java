/*
 * Reads an excuse string from a connected host and, when reading ends, closes the connection by
 * pushing ClosedState. The text is logged and warned about only the first time for each host,
 * through the static warnedHosts set that all connections share, but it is stored as the host's
 * message in the registry every time.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.ClosedState;
import com.alvilia.imogen.d.a.socketstate.ReadStringState;

final class ExcuseReader extends ReadStringState {

    ExcuseReader(SlaveConnection conn) {
        slave = conn;
    }

    private SlaveConnection slave;

    @Override
    public final void exit(ChannelStateMachine machine) {
        String message = (new StringBuilder())
                .append(slave.host.getShortName())
                .append(": Build excuse: ")
                .append(getText()).toString();

        if (!SlaveConnection.warnedHosts.contains(slave.host)) {
            slave.listener.log(message);
            Logger2.getInstance().warn(message);
            SlaveConnection.warnedHosts.add(slave.host);
        }
        slave.listener.getHostRegistry().setHostMessage(slave.host, getText());
        machine.pushState(ClosedState.INSTANCE);
    }

    @Override
    public final String toString() {
        return "ReadingExcuse";
    }
}
