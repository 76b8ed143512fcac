/*
 * Disposes the status window and clears ShellWindowAction's field when either the tray item or the
 * status panel is disposed. The null check makes the later of the two notifications do nothing.
 */
package com.alvilia.imogen.slave.actions2;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ShellDisposeListener implements DisposeListener {
    private ShellWindowAction action;

    ShellDisposeListener(ShellWindowAction action) {
        this.action = action;
    }

    public final void widgetDisposed(DisposeEvent event) {
        if(this.action.shell != null) {
            this.action.shell.dispose();
            this.action.shell = null;
        }

    }
}
