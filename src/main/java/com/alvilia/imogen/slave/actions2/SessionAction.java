/*
 * Menu handler that keeps one settings window for the slave. An open window is brought to the
 * front; otherwise a SessionWindow is built from the slave's notifier and the central
 * configuration, then shown. SessionWindow clears the package-visible session field when it closes
 * or applies, so the next selection builds a fresh window.
 */
package com.alvilia.imogen.slave.actions2;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.slave.settings.ControlPanel;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

public final class SessionAction extends SelectionAdapter {
    ControlPanel session;
    final Slave slave;

    public SessionAction(Slave slave) {
        this.slave = slave;
    }

    public final void widgetSelected(SelectionEvent event) {
        if(this.session != null && !this.session.isDisposed()) {
            this.session.getShell().forceActive();
        } else {
            this.session = new SessionWindow(this, Display.getDefault(), this.slave.getNotifier(), GlobalOptions.getInstance().getCentralConfiguration());
            this.session.show();
        }
    }
}
