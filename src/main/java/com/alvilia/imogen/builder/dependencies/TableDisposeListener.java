/*
 * On disposal, removes the JobStatusView from its provider's listeners so the provider no longer
 * notifies it.
 */
package com.alvilia.imogen.builder.dependencies;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class TableDisposeListener implements DisposeListener {
	private JobStatusView owner;
	
	TableDisposeListener(final JobStatusView owner) {
		this.owner = owner;
	}

	public void widgetDisposed(final DisposeEvent e) {
		owner.provider.removeListener(owner);
	}
}
