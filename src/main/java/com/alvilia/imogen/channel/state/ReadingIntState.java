package com.alvilia.imogen.channel.state;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * State for reading an integer from a buffer.
 *
 * On entering, the buffer is cleared and its limit set to 4 bytes.
 *
 * @internal
 */
public class ReadingIntState extends ReadingBufferState {
    int value;

    @Override
    public final void onEnter(StateMachine stateMachine) {
        ByteBuffer buffer = stateMachine.getBuffer();
        buffer.clear();
        buffer.limit(4);
    }

    /**
     * Read an integer from the channel if possible.
     *
     * @param buffer the buffer to read the data to.
     * @param channel channel to read data from.
     * @return true if an integer has been read in, false if not.
     * @throws IOException if something fails.
     */
    @Override
    public final boolean read(ByteBuffer buffer, ReadableByteChannel channel) throws IOException {
        if (super.read(buffer, channel)) {
            buffer.flip();
            value = buffer.getInt();
            return true;
        }
        return false;
    }

    public final int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ReadingInt";
    }

}
