/*
 * Handles the Quit menu item by running StopTask on a new thread rather than on the SWT event
 * thread.
 */
package com.alvilia.imogen.slave.tray;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class QuitAdapter extends SelectionAdapter {
    public final void widgetSelected(SelectionEvent event) {
        new Thread(new StopTask()).start();
    }
}
