package com.alvilia.imogen.ui;

import org.a.a.a.aK;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class MenuDisposeListener implements DisposeListener {

    private ContextMenuListener owner;
    private final aK host;

    MenuDisposeListener(ContextMenuListener owner, aK host) {
        this.owner = owner;
        this.host = host;
    }

    /**
     * Runs when the host control is disposed: closes any open menu and stops listening for
     * menu-detect events on the control.
     */
    public final void widgetDisposed(DisposeEvent e) {
        if (owner.menu != null) {
            owner.menu.dispose();
            owner.menu = null;
        }
        host.b().removeListener(SWT.MenuDetect, owner);
    }
}
