package com.alvilia.imogen.channel.state;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import com.alvilia.imogen.io.nexus.InterestMode;

public final class ClosedState extends State {

    public static final State INSTANCE = new ClosedState();

    protected ClosedState() {
        super(InterestMode.Writing);
    }

    /**
     * Closes the channel and stops writing to it.
     *
     * @param buffer The buffer, unused.
     * @param channel The channel to close.
     * @return never returns normally.
     * @throws IOException always, this is our way of short circuiting the state machinery.
     */
    @Override
    public final boolean write(ByteBuffer buffer, WritableByteChannel channel) throws IOException {
        channel.close();
        throw new IOException("Closed");
    }

}
