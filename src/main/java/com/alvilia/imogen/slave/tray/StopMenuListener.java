package com.alvilia.imogen.slave.tray;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listens for the stop action from the context menu.
 */
final class StopMenuListener extends SelectionAdapter {

    StopMenuListener(TrayIcon trayIcon) {
    }

    /**
     * Execute the stop runnable when a menu selection is made.
     */
    public final void widgetSelected(SelectionEvent event) {
        // A separate thread keeps the UI thread free, because the wrapper's stop call does not
        // return.
        new Thread(new StopRunnable(this)).start();
    }
}
