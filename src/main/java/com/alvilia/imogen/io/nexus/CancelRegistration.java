/*
 * A queued action that, on the nexus thread, cancels the selection key held by a connection.
 */
package com.alvilia.imogen.io.nexus;

import com.alvilia.imogen.channel.state.StateMachine;

import java.io.IOException;

final class CancelRegistration implements Runnable {
  private final StateMachine connection;
  private NioNexus nexus;

  CancelRegistration(NioNexus nexus, StateMachine connection) {
    this.nexus=nexus;
    this.connection = connection;
  }

  public final void run() {
    connection.getKey().cancel();
    try {
      // selectNow flushes the cancelled key out of the selector at once, so the channel is
      // deregistered before the next queued action runs.
      nexus.selector.selectNow();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public final String toString() {
    return "register";
  }
}
