/*
 * Terminal writing state. Pushing it makes the next writable event throw the shared
 * CLOSED_EXCEPTION; the machine then cancels the key and reports null to onError.
 */
package com.alvilia.imogen.d.a.socketstate;

import com.alvilia.imogen.io.nexus.InterestMode;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public final class ClosedState extends State {

  public static final State INSTANCE = new ClosedState();
  public static final IOException CLOSED_EXCEPTION = new IOException("Closed");

  protected ClosedState() {
    super(InterestMode.Writing);
  }

  @Override
  public final boolean write(ByteBuffer buffer, WritableByteChannel channel)
      throws IOException {
    throw CLOSED_EXCEPTION;
  }

}
