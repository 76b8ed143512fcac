package com.alvilia.imogen.ui.tray;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Closes the board shell of a PeersTrayListener when the tray
 * item it listens to is disposed.
 */
final class ShellDisposeListener implements DisposeListener {

    private PeersTrayListener owner;

    ShellDisposeListener(PeersTrayListener owner) {
        this.owner = owner;
    }

    @Override
    public final void widgetDisposed(DisposeEvent event) {
        // The field is null once the board has been closed and forgotten. Clearing it here lets a
        // later selection open a new board.
        if (owner.shell != null) {
            owner.shell.dispose();
            owner.shell = null;
        }
    }
}
