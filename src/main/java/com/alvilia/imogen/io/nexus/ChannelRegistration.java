/*
 * A queued action that registers a non-blocking channel with the nexus selector on the nexus
 * thread. The StateMachine is attached so the selector loop can hand it readable and writable
 * events.
 */
package com.alvilia.imogen.io.nexus;

import com.alvilia.imogen.channel.state.StateMachine;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.spi.AbstractSelectableChannel;

final class ChannelRegistration implements Runnable {
  private final StateMachine connection;
  private final AbstractSelectableChannel channel;
  private final InterestMode mode;
  private NioNexus nexus;

  ChannelRegistration(NioNexus nexus, StateMachine connection, AbstractSelectableChannel channel, InterestMode mode) {
      this.nexus=nexus;
      this.connection = connection;
      this.channel = channel;
      this.mode = mode;
  }

  public final void run() {
    try {
      // The StateMachine attachment is what NioNexus.fire casts back to dispatch onReadable and
      // onWritable.
      SelectionKey key = channel.register(nexus.selector, mode.getMask(), connection);
      // The connection receives its key only after registration succeeds. If register throws, the
      // error is printed and onKeySet is never called.
      connection.onKeySet(key);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public final String toString() {
    return "register";
  }
}
