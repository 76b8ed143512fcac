/*
 * Registered by TrayIcon on its tray item, so disposing the tray item also disposes the tray's
 * popup menu.
 */
package com.alvilia.imogen.slave.tray;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/** 
 * Disposes of the tray icon's menu.
 */
final class TrayMenuDisposeListener implements DisposeListener {

    private TrayIcon tray;

    TrayMenuDisposeListener(TrayIcon tray) {
        this.tray = tray;
    }

    public final void widgetDisposed(DisposeEvent event) {
        tray.menu.dispose();
    }
}
