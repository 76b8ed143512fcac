/*
 * Callbacks for a server channel given to NioNexus.registerAcceptor: onReady gets its accept key,
 * and onAccept gets each accepted channel.
 */
package com.alvilia.imogen.io.nexus;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public abstract interface SocketListener {
  public abstract void onAccept(SocketChannel channel);

  public abstract void onReady(SelectionKey key);
}
