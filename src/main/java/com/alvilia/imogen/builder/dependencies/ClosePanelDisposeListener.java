/*
 * Runs when a BuildProgressWindow is disposed. It removes the window from its builder, disposes
 * the window's two colours and its font, and only then tells the builder the window has closed.
 */
package com.alvilia.imogen.builder.dependencies;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ClosePanelDisposeListener implements DisposeListener {
	private BuildProgressWindow owner;
	
	ClosePanelDisposeListener(final BuildProgressWindow owner) {
		this.owner = owner;
	}

	public void widgetDisposed(final DisposeEvent e) {
		owner.builder.removeWindow(owner);
		owner.whiteColor.dispose();
		owner.blackColor.dispose();
		owner.courierFont.dispose();
		owner.builder.windowClosed();
	}
}
