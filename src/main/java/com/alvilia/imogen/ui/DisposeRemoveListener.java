package com.alvilia.imogen.ui;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class DisposeRemoveListener implements DisposeListener {
	private ContextMenuHandler owner;
	private final Viewer display;

	DisposeRemoveListener(ContextMenuHandler owner, Viewer display) {
		this.owner = owner;
		this.display = display;
	}

	/**
	 * Disposes the menu before unregistering owner from display.getControl(), then clears the reference so
	 * it is never disposed twice.
	 */
	public final void widgetDisposed(DisposeEvent disposeevent) {
		if (owner.contextMenu != null) {
			owner.contextMenu.dispose();
			owner.contextMenu = null;
		}
		this.display.getControl().removeListener(SWT.MenuDetect, owner);
	}
}
