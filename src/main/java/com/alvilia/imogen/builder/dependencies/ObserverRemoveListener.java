/*
 * On disposal, removes one RunnableObserver from both the ServerConnection it was given and the
 * BuildStats.instance singleton. The owner argument is not stored, and model must be non-null
 * because there is no null check.
 */
package com.alvilia.imogen.builder.dependencies;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

import com.alvilia.imogen.builder.BuildStats;
import com.alvilia.imogen.builder.ServerConnection;
import com.alvilia.collect.RunnableObserver;

final class ObserverRemoveListener implements DisposeListener {
	private final ServerConnection model;
	private final RunnableObserver observer;
	
	ObserverRemoveListener(final BuildProgressWindow owner, final ServerConnection model,
			final RunnableObserver observer) {
		this.model = model;
		this.observer = observer;
	}
	
	public void widgetDisposed(final DisposeEvent e) {
		model.deleteObserver(observer);
		BuildStats.instance.deleteObserver(observer);
	}
}
