/*
 * Channel state that writes the first pending reply message as a string, then either closes the
 * channel after a stop request or lets Client.nextState pick the next state.
 */
package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.builder.net.ReplyMessage;
import com.alvilia.imogen.channel.state.ClosedState;
import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.channel.state.WritingStringState;

final class CommandWriteTask extends WritingStringState
{
    private boolean stopRequested = false;

    private Client owner;

    CommandWriteTask(Client owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onEnter(StateMachine stateMachine)
    {
        // Get and remove the first job on the pending list
        ReplyMessage message;
        // Reading and removing under the list's lock makes them one step for other code that locks
        // it; an empty list makes get(0) throw.
        synchronized(owner.pendingJobs)
        {
            message = (ReplyMessage) owner.pendingJobs.get(0);
            owner.pendingJobs.remove(0);
        }

        setString(message.toWireString());
        // Equality with this fixed sequence value marks the stop request handled in onExit.
        stopRequested = 1364416515 == message.sequence;
        super.onEnter(stateMachine);
    }

    @Override
    public final void onExit(StateMachine stateMachine)
    {
        super.onExit(stateMachine);

        if (stopRequested)
        {
            owner.push(ClosedState.INSTANCE);
        }
        else
        {
            Client.nextState(owner);
        }
    }

    @Override
    public final String toString()
    {
        return "Writing Command";
    }
}
