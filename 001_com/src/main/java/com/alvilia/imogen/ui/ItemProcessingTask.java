package com.alvilia.imogen.ui;

import java.util.Collection;

import org.a.a.g.c;

final class ItemProcessingTask implements c {

	private ProgressDialogRunner owner;
	private final String label;
	private final Collection items;

	ItemProcessingTask(ProgressDialogRunner owner, String label, Collection items) {
		this.owner = owner;
		this.label = label;
		this.items = items;
	}

	/**
	 * The size is read once up front. Cancellation is checked before each item, and onComplete
	 * runs only when every item was processed.
	 */
	public final void a(org.a.b.a.i monitor) {
		int count = this.items.size();
		monitor.a(this.label, count);

		for (Object item : items) {
			if (monitor.b()) {
				monitor.a();
				return;
			}

			owner.processItem(item);
			monitor.a(1);
		}

		owner.onComplete();
		monitor.a();
	}
}
