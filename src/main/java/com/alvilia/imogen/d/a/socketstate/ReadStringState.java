/*
 * Reads a length-prefixed string by chaining sub-states. enter pushes the length reader, whose
 * exit pushes the byte reader, whose exit stores data and text here. When both are popped this
 * state is on top again, and its read only confirms that text is set, finishing at once.
 */
package com.alvilia.imogen.d.a.socketstate;

import com.alvilia.imogen.io.nexus.InterestMode;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class ReadStringState extends State {

  ReadBytesState bytesReader;

  private ReadIntState lengthReader;

  String text;
  byte[] data;

  public ReadStringState() {
    super(InterestMode.Reading);
    lengthReader = new ReadStringLengthState(this);
    bytesReader = new ReadStringDataState(this);
  }

  @Override
  public void enter(ChannelStateMachine machine) {
    machine.pushState(lengthReader);
  }

  @Override
  public final boolean read(ByteBuffer buffer, ReadableByteChannel channel)
      throws IOException {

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
