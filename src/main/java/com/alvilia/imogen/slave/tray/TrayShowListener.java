/*
 * Registered by TrayIcon for Selection on the tray item, so a plain click on the icon opens the
 * same popup menu as a right-click.
 */
package com.alvilia.imogen.slave.tray;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Listens for tray menu events.
 */
final class TrayShowListener implements Listener {
    
    private TrayIcon tray; 
    
    TrayShowListener(TrayIcon tray) {
        this.tray = tray;
    }
    
    /*
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    public final void handleEvent(Event event) {
        tray.menu.setVisible(true);
    }
}
