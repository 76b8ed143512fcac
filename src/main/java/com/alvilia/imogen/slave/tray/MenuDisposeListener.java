/*
 * Disposes the tray's pop-up menu when the tray item it is registered on is disposed, so the menu
 * does not outlive the icon.
 */
package com.alvilia.imogen.slave.tray;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class MenuDisposeListener implements DisposeListener {
    private TrayIcon trayIcon;

    MenuDisposeListener(TrayIcon trayIcon) {
        this.trayIcon = trayIcon;
    }

    public final void widgetDisposed(DisposeEvent event) {
        trayIcon.menu.dispose();
    }
}
