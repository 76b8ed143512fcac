/*
 * Releases a semaphore when the Nexus thread reaches it; invokeAndWait queues it behind its
 * runnable.
 */
package com.alvilia.imogen.io.nexus;

import java.util.concurrent.Semaphore;

final class SyncPointTask implements Runnable
{
	private final Semaphore semaphore;
	
	SyncPointTask(Nexus nexus, Semaphore semaphore) {
		this.semaphore = semaphore;
	}
	
	public final void run() {
		this.semaphore.release();
	}
	
	public final String toString() {
		return "Sync point";
	}

}
