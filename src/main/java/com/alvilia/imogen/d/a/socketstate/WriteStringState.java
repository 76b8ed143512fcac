/*
 * Writes a length-prefixed string by chaining sub-states. enter loads the byte count and the bytes
 * set by setText, then pushes the length writer, whose exit pushes the data writer. When the data
 * writer exits it clears bytes, so this state's write then finishes at once. setText must be
 * called before each push.
 */
package com.alvilia.imogen.d.a.socketstate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class WriteStringState extends AbstractWriteState {

  private WriteIntState lengthState;
  WriteBytesState dataState;
  byte[] bytes;

  public WriteStringState() {
    super();
    lengthState = new WriteStringLengthState(this);
    dataState = new WriteStringDataState(this);
  }

  @Override
  public void enter(ChannelStateMachine machine) {
    lengthState.value = this.bytes.length;
    dataState.setBytes(this.bytes);
    machine.pushState(lengthState);
  }

  @Override
  public final boolean write(ByteBuffer buffer, WritableByteChannel channel)
      throws IOException {

    if (this.bytes != null)
      throw new IOException("Illegal state!");

    return true;

  }

  public final void setText(String text) {
    // Encodes with the platform default charset, the same one ReadStringDataState uses to decode.
    this.bytes = text.getBytes();
  }

  @Override
  public String toString() {
    return "WritingString";
  }

  public static State writeStringThen(String text, State next) {
    return new WriteStringThenState(text, next);
  }

}
