package com.alvilia.imogen.channel.state;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import com.alvilia.imogen.builder.net.TransferCounters;
import com.alvilia.imogen.io.nexus.InterestMode;

/**
 * Generic State for writing the contents of the buffer.
 * @internal
 */
public class WritingBufferState extends State {

    WritingBufferState() {
        super(InterestMode.Writing);
    }

    /**
     * Writes the buffer's remaining bytes to the channel.
     *
     * @param buffer    the buffer to write data from.
     * @param channel   the channel to write data to.
     * @return 'true' if complete, 'false' if more data needs to be written.
     * @throws IOException  if something fails
     */
    @Override
    public final boolean write(ByteBuffer buffer, WritableByteChannel channel) throws IOException {
        int written = channel.write(buffer);
        if (written == -1)
            throw new EOFException();
        if (written > 0)
            TransferCounters.bytesSent.addAndGet(written);
        if (buffer.hasRemaining())
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "WritingBuffer";
    }

}
