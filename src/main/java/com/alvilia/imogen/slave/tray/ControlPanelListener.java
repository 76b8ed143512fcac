/*
 * Restarts the tray's slave when a control-panel change set contains "slave" or "global"; any
 * other change set is ignored.
 */
package com.alvilia.imogen.slave.tray;

import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.ui.tray.PeersActionListener;

import java.util.Set;

final class ControlPanelListener extends PeersActionListener {
    private TrayIcon tray;

    ControlPanelListener(TrayIcon tray, Settings2 settings) {
        super(settings);
        this.tray = tray;
    }

    @Override
    public final void handle(Set changeset) {
        if (changeset.contains("slave") || changeset.contains("global"))
            this.tray.slave.restart();
    }
}
