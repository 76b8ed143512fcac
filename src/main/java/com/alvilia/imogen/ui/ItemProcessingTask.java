/*
 * Feeds every item of the collection to owner.processItem and advances the monitor by one unit per
 * item. Cancellation is checked before each item; a cancelled run ends the monitor without calling
 * onComplete, so onComplete runs only after every item is processed.
 */
package com.alvilia.imogen.ui;

import java.util.Collection;

import org.eclipse.jface.operation.IRunnableWithProgress;

final class ItemProcessingTask implements IRunnableWithProgress {

	private ProgressDialogRunner owner;
	private final String label;
	private final Collection items;

	ItemProcessingTask(ProgressDialogRunner owner, String label, Collection items) {
		this.owner = owner;
		this.label = label;
		this.items = items;
	}

	public final void run(org.eclipse.core.runtime.IProgressMonitor monitor) {
		int count = this.items.size();
		monitor.beginTask(this.label, count);

		for (Object item : items) {
			if (monitor.isCanceled()) {
				monitor.done();
				return;
			}

			owner.processItem(item);
			monitor.worked(1);
		}

		owner.onComplete();
		monitor.done();
	}
}
