package com.alvilia.imogen.channel.state;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.nexus.InterestMode;

/**
 * Base class for all states.
 *
 * @internal
 */
public class State {
    private final InterestMode stateType;

    protected State(InterestMode mode) {
        stateType = mode;
    }

    public void onEnter(StateMachine stateMachine) {
    }

    /**
     * Called when the machine exits the state.
     * @param stateMachine  The state machine that has exited.
     */
    public void onExit(StateMachine stateMachine) {
    }

    /**
     * Asks the state to read in some data from a channel.
     *
     * @param buffer the StateMachine's buffer
     * @param channel the channel to read from.
     * @return true if data is completely read, else false.
     * @throws IOException if an exception occurs during the transfer
     */
    public boolean read(ByteBuffer buffer, ReadableByteChannel channel) throws IOException
    {
        throw new BuildException("Read not handled by state: " + this.toString());
    }

    /**
     * Asks the state to write some data to a channel.
     *
     * @param buffer the StateMachine's buffer
     * @param channel the channel to write to.
     * @return true if data is completely written, else false.
     * @throws IOException if an exception occurs during the transfer
     */
    public boolean write(ByteBuffer buffer, WritableByteChannel channel) throws IOException
    {
        throw new BuildException("Write not handled by state: " + this.toString());
    }

    public final InterestMode getStateType() {
        return stateType;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }

}
