/*
 * Applies an InterestMode mask to a key on the Nexus thread, queued by Nexus.setInterestMode.
 */
package com.alvilia.imogen.io.nexus;

import java.nio.channels.SelectionKey;

final class InterestOpsTask implements Runnable
{
	private final SelectionKey key;
	private final InterestMode mode;
	
	
	InterestOpsTask(Nexus nexus, SelectionKey key, InterestMode mode) {
		this.key = key;
		this.mode = mode;
	}
	
	
	public final void run() {
		// A key cancelled or closed before this ran is skipped, since interestOps would throw on
		// it.
		if (this.key.isValid()) {
			this.key.interestOps(this.mode.getMask());
		}
	}
	
	
	public final String toString() {
		return "mode = " + this.mode + " (" + this.key.attachment() + ")";
	}
}
