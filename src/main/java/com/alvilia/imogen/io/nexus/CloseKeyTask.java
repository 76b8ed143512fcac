/*
 * Lets Nexus.cancel close a key from another thread by queueing the call, since closeKey throws
 * off the Nexus thread.
 */
package com.alvilia.imogen.io.nexus;

import java.nio.channels.SelectionKey;

final class CloseKeyTask implements Runnable
{
    private Nexus nexus;
	private final SelectionKey key;
	
	
	CloseKeyTask(Nexus nexus, SelectionKey key) {
		this.nexus = nexus;
		this.key = key;
	}
	
	
	public final void run() {
		this.nexus.closeKey(this.key);
	}
	
	public final String toString() {
		return "close";
	}

}
