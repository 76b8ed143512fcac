/*
 * A queued action that replaces a selection key's interest set on the nexus thread. Its toString
 * shows the mode and the key's attachment for error output.
 */
package com.alvilia.imogen.io.nexus;

import java.nio.channels.SelectionKey;

final class InterestUpdate implements Runnable {
  private final InterestMode mode;
  private final SelectionKey key;

  InterestUpdate(NioNexus nexus, SelectionKey key, InterestMode mode) {
    this.key = key;
    this.mode = mode;
  }

  public final void run() {
    key.interestOps(mode.getMask());
  }

  public final String toString() {
    return "mode = " + mode + " (" + key.attachment() + ")";
  }
}
