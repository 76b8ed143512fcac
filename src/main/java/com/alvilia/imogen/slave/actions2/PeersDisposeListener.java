/*
 * Tray-item dispose listener for the peers window: it disposes that window and clears
 * PeersAction's field, so the next selection builds a new one.
 */
package com.alvilia.imogen.slave.actions2;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class PeersDisposeListener implements DisposeListener {
    private PeersAction peersAction;

    PeersDisposeListener(PeersAction peersAction) {
        this.peersAction = peersAction;
    }

    public final void widgetDisposed(DisposeEvent event) {
        peersAction.shell.dispose();
        peersAction.shell = null;
    }
}
