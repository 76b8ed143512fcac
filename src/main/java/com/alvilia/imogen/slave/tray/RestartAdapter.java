/*
 * Handles the Restart menu item by running RestartTask on a new thread rather than on the SWT
 * event thread.
 */
package com.alvilia.imogen.slave.tray;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RestartAdapter extends SelectionAdapter {
    public final void widgetSelected(SelectionEvent event) {
        new Thread(new RestartTask()).start();
    }
}
