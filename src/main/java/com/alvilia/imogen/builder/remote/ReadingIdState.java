/*
 * Reads an int id from a slave connection and, on exit, moves to ReadingParamsState with that id
 * and the same connection.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.ReadIntState;

final class ReadingIdState extends ReadIntState
{
    private SlaveConnection context;

    ReadingIdState(SlaveConnection conn)
    {
        this.context = conn;
    }

    @Override
    public final void exit(ChannelStateMachine machine)
    {
        machine.pushState(new ReadingParamsState(this.context, this.getValue()));
    }

    @Override
    public final String toString()
    {
        return "ReadingId";
    }
}
