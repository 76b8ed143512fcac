package com.alvilia.imogen.channel.state;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import com.alvilia.imogen.io.nexus.InterestMode;

/**
 * State for reading a string.
 *
 * @internal
 */
public class ReadingStringState extends State {
    private ReadingIntState lengthReader;
    ReadingBytesState bytesReader;
    String text;
    byte[] bytes;

    public ReadingStringState() {
        super(InterestMode.Reading);
        lengthReader = new ReadingStringLengthState(this);
        bytesReader = new ReadingStringDataState(this);
    }

    @Override
    public void onEnter(StateMachine stateMachine) {
        stateMachine.push(lengthReader);
    }

    /**
     * Completes once the nested states have read the string.
     *
     * @param buffer    the buffer to read data into
     * @param channel   the channel to read data from.
     * @return 'true' once the string has been read.
     * @throws IOException if no string has been read.
     */
    @Override
    public final boolean read(ByteBuffer buffer, ReadableByteChannel channel) throws IOException {
        if (text == null)
            throw new IOException("Illegal state!");
        return true;
    }


    public final String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "ReadingString";
    }

}
