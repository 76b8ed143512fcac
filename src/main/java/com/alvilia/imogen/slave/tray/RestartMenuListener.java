package com.alvilia.imogen.slave.tray;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listens for the restart action from the context menu.
 */
final class RestartMenuListener extends SelectionAdapter {

    RestartMenuListener(TrayIcon trayIcon) {
    }

    /**
     * Executes a restart action when a menu selection is made.
     */
    public final void widgetSelected(SelectionEvent event) {
        // A separate thread keeps the UI thread free while the wrapper restarts the JVM.
        new Thread(new RestartRunnable(this)).start();
    }
}
