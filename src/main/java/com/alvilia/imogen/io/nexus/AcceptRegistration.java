/*
 * A queued action that the nexus thread runs to register a server socket channel for accept events
 * with the nexus selector. The listener is attached to the key and receives that key through
 * onReady.
 */
package com.alvilia.imogen.io.nexus;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

final class AcceptRegistration implements Runnable {
  private final SocketListener listener;
  private final ServerSocketChannel channel;
  private NioNexus nexus;

  AcceptRegistration(NioNexus nexus, SocketListener listener, ServerSocketChannel channel) {
    this.nexus=nexus;
    this.listener = listener;
    this.channel = channel;
  }

  /**
   * Must run on the nexus thread, because register blocks while that thread sits in select(). If
   * registration fails the error is only printed and onReady is never called.
   */
  public final void run() {
    try {
        listener.onReady(channel.register(nexus.selector, SelectionKey.OP_ACCEPT, listener));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public final String toString() {
    return "accept";
  }
}
