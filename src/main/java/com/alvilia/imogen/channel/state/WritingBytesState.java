package com.alvilia.imogen.channel.state;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import com.alvilia.imogen.builder.net.TransferCounters;
import com.alvilia.imogen.io.nexus.InterestMode;

/**
 * State for writing a byte array
 * @internal
 */
public class WritingBytesState extends State {
    private byte[] bytes;
    private int offset;
    private int remaining;

    public WritingBytesState() {
        super(InterestMode.Writing);
    }

    @Override
    public final void onEnter(StateMachine stateMachine) {
        fillBuffer(stateMachine.getBuffer());
    }

    @Override
    public void onExit(StateMachine stateMachine) {
        bytes = null;
    }

    /**
     * Writes the byte array to the channel through the buffer until there is none left.
     *
     * @param buffer buffer to write from
     * @param channel channel to write to
     * @return true if done writing
     * @throws IOException if writing fails.
     */
    @Override
    public final boolean write(ByteBuffer buffer, WritableByteChannel channel) throws IOException {
        if (buffer.hasRemaining()) {
            int written = channel.write(buffer);
            if (written == -1)
                throw new EOFException();
            if (written > 0)
                TransferCounters.bytesSent.addAndGet(written);
        } else {
            fillBuffer(buffer);
        }
        if (remaining == 0 && !buffer.hasRemaining())
            return true;
        return false;
    }

    private void fillBuffer(ByteBuffer buffer) {
        buffer.clear();
        int toCopy = Math.min(remaining, buffer.capacity());
        buffer.limit(toCopy);
        buffer.put(bytes, offset, toCopy);
        buffer.flip();
        remaining -= toCopy;
        offset += toCopy;
    }

    public final void setBytes(byte[] bytes) {
        this.bytes = bytes;
        offset = 0;
        remaining = bytes.length;
    }

    @Override
    public String toString() {
        return "WritingBytes";
    }

}
