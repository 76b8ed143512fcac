/*
 * Base protocol state with a fixed interest mode. The machine calls enter after pushing it and
 * exit after popping it, and either may push further states. read and write return true when the
 * state is done, and the machine checks the mode before calling them. The defaults throw
 * BuildException, so a state handles only its own direction.
 */
package com.alvilia.imogen.d.a.socketstate;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.nexus.InterestMode;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class State {

  private final InterestMode mode;

  protected State(InterestMode mode) {
    this.mode = mode;
  }

  public void enter(ChannelStateMachine owner) {
  }

  public void exit(ChannelStateMachine owner) {

  }

  public boolean read(ByteBuffer buffer, ReadableByteChannel channel)
      throws IOException {
    throw new BuildException(
        "Read not handled by state: " + this.toString());
  }

  public boolean write(ByteBuffer buffer, WritableByteChannel channel)
      throws IOException {
    throw new BuildException(
        "Write not handled by state: " + this.toString());
  }

  public final InterestMode getMode() {
    return mode;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

}
