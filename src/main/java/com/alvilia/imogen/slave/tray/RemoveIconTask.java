/*
 * Tears down the tray UI when TrayIcon.dispose runs it through syncExec. The menu, tray item, tray
 * and shell are disposed first, then all shared images. Finally one pending event is dispatched.
 */
package com.alvilia.imogen.slave.tray;

import com.alvilia.imogen.ui.Images;

final class RemoveIconTask implements Runnable {
	private TrayIcon trayIcon;

	RemoveIconTask(TrayIcon trayIcon) {
		this.trayIcon = trayIcon;
	}

	public final void run() {
		TrayIcon.log.info("Removing tray icon");
		trayIcon.menu.dispose();
		trayIcon.trayItem.dispose();
		trayIcon.tray.dispose();
		trayIcon.shell.dispose();
		Images.disposeAll();
		try {
			trayIcon.display.readAndDispatch();
		} catch (ClassCastException e) {
			// ignored while the tray is being torn down
		}
		TrayIcon.log.info("Removed tray icon");
	}
}
