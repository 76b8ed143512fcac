/*
 * Writes one int. value must be set before the push, and enter encodes it into the shared buffer
 * for WriteBufferState to drain.
 */
package com.alvilia.imogen.d.a.socketstate;

import java.nio.ByteBuffer;

public class WriteIntState extends WriteBufferState {

  int value;

  WriteIntState() {
    super();
  }

  @Override
  public void enter(ChannelStateMachine owner) {
    ByteBuffer buffer = owner.getBuffer();

    buffer.clear();
    buffer.limit(4);
    buffer.putInt(value);
    buffer.flip();

  }

  @Override
  public String toString() {
    return "WritingInt";
  }

  public static State writeIntThen(int value, State next) {
    return new WriteIntThenState(value, next);
  }

}
