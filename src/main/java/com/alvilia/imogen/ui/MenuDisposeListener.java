/*
 * Runs when the host control is disposed: it disposes any menu still open and detaches the
 * ContextMenuListener from MenuDetect events, so no further menus are built for that control.
 */
package com.alvilia.imogen.ui;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class MenuDisposeListener implements DisposeListener {

    private ContextMenuListener owner;
    private final Viewer host;

    MenuDisposeListener(ContextMenuListener owner, Viewer host) {
        this.owner = owner;
        this.host = host;
    }

    public final void widgetDisposed(DisposeEvent e) {
        if (owner.menu != null) {
            owner.menu.dispose();
            owner.menu = null;
        }
        host.getControl().removeListener(SWT.MenuDetect, owner);
    }
}
