/*
 * Handshake step after mode 1: reads one int, then on exit pushes a ReadingParamsState for the
 * same connection, with that int as its mode.
 */
package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.channel.state.ReadingIntState;
import com.alvilia.imogen.channel.state.StateMachine;

final class ReadingIdState extends ReadingIntState
{
    private ClientConnection slave;

    ReadingIdState(final ClientConnection slave) {
        super();
        this.slave = slave;
    }

    @Override
    public final void onExit(final StateMachine machine) {
        final int count = this.getValue();
        machine.push(new ReadingParamsState(this.slave, count));
    }

    @Override
    public final String toString() {
        return "ReadingId";
    }
}
