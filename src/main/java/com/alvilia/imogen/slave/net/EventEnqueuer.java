/*
 * Adds one status event to the StatusSender queue while holding the queue's lock. When the queue
 * was empty and the sender is blocked, it swaps in the sender's write state so sending starts;
 * otherwise the state is left as it is.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.coordinator.SlaveStatus;

/*
 * Gets invoked in the nexus thread context.
 */
final class EventEnqueuer implements Runnable {
	private StatusSender sender;
	private final SlaveStatus event;
	EventEnqueuer(StatusSender sender, SlaveStatus e) { 
		this.sender = sender;
		this.event = e; 
	}

	public final void run() {
		synchronized (sender.pendingEvents) {
			boolean wasEmpty = sender.pendingEvents.isEmpty();
			sender.pendingEvents.add(event);
			if (wasEmpty && sender.isBlocked())
				sender.replaceState(sender.sendHandler);
		}
	}
}
