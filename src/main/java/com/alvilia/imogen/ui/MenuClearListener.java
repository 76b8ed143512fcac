/*
 * Clears the ContextMenuListener's menu field once that menu is disposed, so the next menu request
 * finds nothing left to dispose.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class MenuClearListener implements DisposeListener {

    private ContextMenuListener owner;

    MenuClearListener(ContextMenuListener owner) {
        this.owner = owner;
    }

    public final void widgetDisposed(DisposeEvent e) {
        owner.menu = null;
    }
}
