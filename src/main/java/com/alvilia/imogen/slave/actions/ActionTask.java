package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.SlaveInfo;

import java.util.Iterator;

/**
 * Runs a slave action over each of its slaves, reporting progress and stopping when cancelled.
 */
final class ActionTask implements org.eclipse.jface.operation.IRunnableWithProgress {

	private SlaveAction action;

	private final String message;

	ActionTask(final SlaveAction action, final String message) {
		super();
		this.action = action;
		this.message = message;
	}

	public final void run(final org.eclipse.core.runtime.IProgressMonitor monitor) {
		monitor.beginTask(message, action.slaves.size());
		for (Iterator i = action.slaves.iterator(); i.hasNext();) {
			SlaveInfo slave = (SlaveInfo) i.next();
			// Checked only between slaves, so a perform already started always finishes. An empty
			// list performs nothing.
			if (monitor.isCanceled()) {
				monitor.done();
				return;
			}
			action.perform(monitor, slave);
			monitor.worked(1);
		}
		monitor.done();
	}
}
