/*
 * When the widget it listens to is disposed, sets the owning ContextMenuHandler's contextMenu
 * field to null.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ClearOnDisposeListener implements DisposeListener {

	private ContextMenuHandler owner;

	ClearOnDisposeListener(ContextMenuHandler menuHandler) {
		this.owner = menuHandler;
	}

	public final void widgetDisposed(DisposeEvent e) {
		this.owner.contextMenu = null;
	}
}
