/*
 * A queued action that releases a semaphore, freeing a thread blocked in NioNexus.awaitSync once
 * every earlier action has run.
 */
package com.alvilia.imogen.io.nexus;

import java.util.concurrent.Semaphore;

final class SyncPoint implements Runnable {
  private final Semaphore semaphore;

  SyncPoint(NioNexus nexus, Semaphore semaphore) {
    this.semaphore = semaphore;
  }

  public final void run() {
    semaphore.release();
  }

  public final String toString() {
    return "Sync point";
  }
}
