package com.alvilia.imogen.ui;

import org.a.a.a.aL;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class DisposeRemoveListener implements DisposeListener {
	private ContextMenuHandler owner;
	private final aL display;

	DisposeRemoveListener(ContextMenuHandler owner, aL display) {
		this.owner = owner;
		this.display = display;
	}

	/**
	 * Disposes the menu before unregistering owner from display.b(), then clears the reference so
	 * it is never disposed twice.
	 */
	public final void widgetDisposed(DisposeEvent disposeevent) {
		if (owner.contextMenu != null) {
			owner.contextMenu.dispose();
			owner.contextMenu = null;
		}
		this.display.b().removeListener(35, owner);
	}
}
