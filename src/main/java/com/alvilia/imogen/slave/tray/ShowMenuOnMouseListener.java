/*
 * Shows the tray's pop-up menu. TrayIcon registers it for SWT.MenuDetect on the tray item, so a
 * context click opens the menu.
 */
package com.alvilia.imogen.slave.tray;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class ShowMenuOnMouseListener implements Listener {
	private TrayIcon trayIcon;

	ShowMenuOnMouseListener(TrayIcon trayIcon) {
		this.trayIcon = trayIcon;
	}

	public final void handleEvent(Event event) {
		trayIcon.menu.setVisible(true);
	}
}
