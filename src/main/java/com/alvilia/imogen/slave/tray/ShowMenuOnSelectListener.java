/*
 * Shows the tray's pop-up menu. TrayIcon registers it for SWT.Selection on the tray item, so a
 * plain click opens it too.
 */
package com.alvilia.imogen.slave.tray;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class ShowMenuOnSelectListener implements Listener {
	private TrayIcon trayIcon;

	ShowMenuOnSelectListener(TrayIcon trayIcon) {
		this.trayIcon = trayIcon;
	}

	public final void handleEvent(Event event) {
		trayIcon.menu.setVisible(true);
	}
}
