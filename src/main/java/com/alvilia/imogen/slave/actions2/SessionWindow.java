/*
 * ControlPanel subclass that detaches itself from its SessionAction on close and apply. After an
 * apply that leaves the inherited dirty flag set, it restarts the slave on a separate thread.
 */
package com.alvilia.imogen.slave.actions2;

import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.slave.settings.ControlPanel;

import org.eclipse.swt.widgets.Display;

final class SessionWindow extends ControlPanel {
    final SessionAction action;

    SessionWindow(SessionAction action, Display display, Settings2 options, Settings2 centralOptions) {
        super(display, options, centralOptions);
        this.action = action;
    }

    @Override
    protected final void close() {
        this.action.session = null;
        super.close();
    }

    @Override
    protected final void apply() {
        this.action.session = null;
        super.apply();
        if(dirty) {
            RestartThread thread;
            (thread = new RestartThread(this)).setDaemon(false);
            thread.start();
        }

    }
}
