/*
 * A Runnable that passes one Worker, wrapped in a one-element array, to the JobStatusView's a
 * method, skipping the call once b() is disposed.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Worker;

final class JobRefreshRunnable implements Runnable {
	private JobStatusView owner;
	private final Worker job;
	
	JobRefreshRunnable(final JobStatusView owner, final Worker job) {
		this.owner = owner;
		this.job = job;
	}
	
	public void run() {
		if (!owner.b().isDisposed())
			owner.a(new Object[] { job });
	}
}
