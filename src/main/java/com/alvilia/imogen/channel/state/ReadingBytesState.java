/*
 * Fills a given byte array from a channel, passing each read through the machine's shared buffer
 * and resuming from the saved offset on later calls. setBytes must come first; onExit sets both
 * counters to -1 so a read without a fresh array is rejected.
 */
package com.alvilia.imogen.channel.state;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import com.alvilia.imogen.builder.net.TransferCounters;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.nexus.InterestMode;

/**
 * Reads a byte array.
 *
 * @internal
 */
public class ReadingBytesState extends State {
    byte[] bytes;
    private int offset;
    private int remaining;

    ReadingBytesState() {
        super(InterestMode.Reading);
    }

    @Override
    public void onExit(StateMachine stateMachine) {
        bytes = null;
        offset = -1;
        remaining = -1;
    }

    @Override
    public final boolean read(ByteBuffer buffer, ReadableByteChannel channel) throws IOException {
        if (offset < 0 || remaining < 0) {
            throw new BuildException("ReadingBytes");
        }
        // Limits the read to the bytes still wanted, so data for the next state stays in the
        // channel: with 40 wanted and a 16-byte buffer, at most 16 are read.
        int toRead = Math.min(remaining, buffer.capacity());
        buffer.clear().limit(toRead);
        int read = channel.read(buffer);
        if (read == -1) {
            throw new EOFException();
        }
        if (read > 0)
            TransferCounters.bytesReceived.addAndGet(read);
        if (read > 0) {
            buffer.flip();
            buffer.get(bytes, offset, read);
            offset += read;
            remaining -= read;
        }
        if (remaining == 0)
            return true;
        return false;
    }

    public final void setBytes(byte[] bytes) {
        this.bytes = bytes;
        offset = 0;
        remaining = bytes.length;
    }

    @Override
    public String toString() {
        return "ReadingBytes";
    }

}
