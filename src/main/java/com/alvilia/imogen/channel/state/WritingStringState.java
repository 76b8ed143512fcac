/*
 * Sends a string as a 4-byte length followed by its bytes, using two child states that run on top
 * of this one before it completes.
 */
package com.alvilia.imogen.channel.state;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * State for writing a string.
 *
 * @internal
 */
public class WritingStringState extends WritingState {

    byte[] bytes;
    private WritingIntState lengthWriter;
    WritingBytesState bytesWriter;

    public WritingStringState() {
        lengthWriter = new WritingStringLengthState(this);
        bytesWriter = new WritingStringDataState(this);
    }

    @Override
    public void onEnter(StateMachine stateMachine) {
        // setString must be called before the push, because onEnter reads bytes here.
        lengthWriter.value = bytes.length;
        bytesWriter.setBytes(bytes);
        stateMachine.push(lengthWriter);
    }

    @Override
    public final boolean write(ByteBuffer buffer, WritableByteChannel channel) throws IOException {
        // Reached again after the data writer exits; its onExit nulls bytes, so a non-null array
        // means the children did not finish.
        if (bytes != null)
            throw new IOException("Illegal state!");
        return true;
    }

    public final void setString(String text) {
        bytes = text.getBytes();
    }

    @Override
    public String toString() {
        return "WritingString";
    }

}
