package com.alvilia.imogen.channel.state;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import com.alvilia.imogen.builder.net.TransferCounters;
import com.alvilia.imogen.io.nexus.InterestMode;

/**
 * Generic State for reading the contents of the buffer.
 *
 * @internal
 */
public class ReadingBufferState extends State {

    ReadingBufferState() {
        super(InterestMode.Reading);
    }

    /**
     * Read bytes from the channel into the buffer until it is full.
     *
     * @param buffer    the buffer to read data into
     * @param channel   the channel to read data from.
     * @return 'true' if complete, 'false' if more data needs to be read.
     * @throws IOException  if something fails
     */
    @Override
    public boolean read(ByteBuffer buffer, ReadableByteChannel channel) throws IOException {
        int read = channel.read(buffer);
        if (read == -1) {
            throw new EOFException();
        }
        if (read > 0)
            TransferCounters.bytesReceived.addAndGet(read);
        if (buffer.hasRemaining())
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ReadingBuffer";
    }
    
}
