package com.alvilia.imogen.slave.tray;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Listens for menu events in the system tray.
 */
final class MenuShowListener implements Listener {
    
    private TrayIcon tray;

    MenuShowListener(TrayIcon tray) {
        this.tray = tray;
    }
    
    /**
     * Show the context menu.
     */
    public final void handleEvent(Event event) {
        // No location is set, so SWT shows the pop-up at the pointer.
        tray.menu.setVisible(true);
    }
}
