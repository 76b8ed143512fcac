/*
 * Menu handler that flips the slave's pause state through togglePause on each selection; the cache
 * check in CacheValidationAction needs the paused state.
 */
package com.alvilia.imogen.slave.actions2;

import com.alvilia.imogen.slave.Slave;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public final class PauseToggleAction extends SelectionAdapter {
    private final Slave slave;

    public PauseToggleAction(Slave slave) {
        this.slave = slave;
    }

    public final void widgetSelected(SelectionEvent event) {
        this.slave.togglePause();
    }
}
