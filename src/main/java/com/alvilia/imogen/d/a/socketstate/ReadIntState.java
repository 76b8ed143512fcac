/*
 * Reads a 4-byte int. enter limits the shared buffer to four bytes, and read decodes them in the
 * buffer's byte order once all four have arrived.
 */
package com.alvilia.imogen.d.a.socketstate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class ReadIntState extends ReadBufferState {

  int value;

  @Override
  public final void enter(ChannelStateMachine owner) {
    ByteBuffer buffer = owner.getBuffer();
    buffer.clear();
    buffer.limit(4);
  }

  @Override
  public final boolean read(ByteBuffer buffer, ReadableByteChannel channel)
      throws IOException {

    if (super.read(buffer, channel)) {
      buffer.flip();
      this.value = buffer.getInt();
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
