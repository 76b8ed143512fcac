/*
 * An Observer that calls BuildProgressWindow.refreshStatus on every notification, ignoring both
 * the Observable and its argument.
 */
package com.alvilia.imogen.builder.dependencies;

import java.util.Observable;
import java.util.Observer;

final class ModelUpdateObserver implements Observer {
	private BuildProgressWindow owner;
	
	ModelUpdateObserver(final BuildProgressWindow owner) {
		this.owner = owner;
	}
	
	public void update(final Observable arg0, final Object arg1) {
		owner.refreshStatus();
	}
}
