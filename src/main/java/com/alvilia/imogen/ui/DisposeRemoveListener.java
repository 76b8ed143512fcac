package com.alvilia.imogen.ui;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class DisposeRemoveListener implements DisposeListener {
	private ContextMenuHandler owner;
	private final Viewer viewer;

	DisposeRemoveListener(ContextMenuHandler owner, Viewer viewer) {
		this.owner = owner;
		this.viewer = viewer;
	}

	/**
	 * Disposes the menu before unregistering owner from viewer.getControl(), then clears the reference so
	 * it is never disposed twice.
	 */
	public final void widgetDisposed(DisposeEvent event) {
		if (owner.contextMenu != null) {
			owner.contextMenu.dispose();
			owner.contextMenu = null;
		}
		this.viewer.getControl().removeListener(SWT.MenuDetect, owner);
	}
}
