/*
 * Forwards worker events to BuildProgressWindow.refreshStatus. Adding or removing a Worker
 * refreshes the status, while an update to an existing Worker does nothing.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.builder.slaves.WorkerListener;

final class JobModelListener implements WorkerListener {
	private BuildProgressWindow owner;
	
	JobModelListener(final BuildProgressWindow owner) {
		this.owner = owner;
	}
	
	public void workerAdded(final Worker connection) {
		owner.refreshStatus();
	}
	
	public void workerUpdated(final Worker connection) {
	}
	
	public void workerRemoved(final Worker object) {
		owner.refreshStatus();
	}
}
