/*
 * On disposal, removes a WorkerListener from a WorkerPool and an Observer from the HostRegistry
 * singleton. The owner argument is not stored.
 */
package com.alvilia.imogen.builder.dependencies;

import java.util.Observer;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

import com.alvilia.imogen.builder.slaves.HostRegistry;
import com.alvilia.imogen.builder.slaves.WorkerListener;
import com.alvilia.imogen.builder.slaves.WorkerPool;

final class ObserverCleanupListener implements DisposeListener {
	private final WorkerPool model;
	private final WorkerListener listener;
	private final Observer observer;
	
	ObserverCleanupListener(final BuildProgressWindow owner, final WorkerPool model,
			final WorkerListener jobListener, final Observer hostObserver) {
		this.model = model;
		listener = jobListener;
		observer = hostObserver;
	}

	public void widgetDisposed(final DisposeEvent e) {
		// With a null pool nothing is removed at all, not even the observer from HostRegistry.
		if (model != null) {
			model.removeListener(listener);
			HostRegistry.getInstance().deleteObserver(observer);
		}
	}
}
