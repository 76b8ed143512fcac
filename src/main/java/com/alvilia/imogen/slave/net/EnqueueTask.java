/*
 * Runs on the NioNexus for StatusSender.send: under the pending lock it appends the result, and
 * switches an idle owner to resultSender only if the list was empty.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.coordinator.SlaveResult;

final class EnqueueTask implements Runnable {

	private StatusSender owner;
	private final SlaveResult message;

	EnqueueTask(StatusSender owner, SlaveResult message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public final void run() {
		synchronized (owner.pending) {
			boolean whoa = owner.pending.isEmpty();
			owner.pending.add(message);
			if (whoa)
				if (owner.isIdle())
					owner.replace(owner.resultSender);
		}
	}
}
