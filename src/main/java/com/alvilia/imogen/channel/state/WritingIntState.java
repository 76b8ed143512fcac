/*
 * Sends one int: onEnter encodes value into the buffer, and the inherited write drains those 4
 * bytes.
 */
package com.alvilia.imogen.channel.state;

import java.nio.ByteBuffer;

/**
 * State for writing an integer to a buffer.
 * @internal
 */
public class WritingIntState extends WritingBufferState {
    /**
     * Must be set before the state is pushed, since push runs onEnter at once.
     */
    int value;

    WritingIntState() {
    }

    @Override
    public final void onEnter(StateMachine stateMachine) {
        ByteBuffer buffer = stateMachine.getBuffer();
        buffer.clear();
        buffer.limit(4);
        buffer.putInt(value);
        buffer.flip();
    }

    @Override
    public String toString() {
        return "WritingInt";
    }

}
