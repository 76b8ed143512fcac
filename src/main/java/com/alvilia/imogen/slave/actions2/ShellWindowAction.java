/*
 * Opens the single status window, a shell whose StatusPanel shows the slave, or brings the open
 * one to the front. One ShellDisposeListener is registered on both the tray item and the panel.
 * The previous tray registration is removed first, so only the latest window's listener stays on
 * the tray item. If building the panel fails, the new shell is disposed.
 */
package com.alvilia.imogen.slave.actions2;

import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.slave.status.StatusPanel;

import java.io.IOException;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class ShellWindowAction extends SelectionAdapter {
    Shell shell;
    private Slave slave;
    private ShellDisposeListener trayListener;

    public ShellWindowAction(Slave slave) {
        this.slave = slave;
    }

    public final void widgetSelected(SelectionEvent event) {
        if(this.shell != null && !this.shell.isDisposed()) {
            this.shell.forceActive();
        } else {
            this.shell = new Shell(Display.getDefault());
            this.shell.setLayout(new FillLayout());

            try {
                StatusPanel view;
                (view = new StatusPanel(this.shell, 0)).showSlave(this.slave);
                this.shell.open();
                ShellDisposeListener listener = new ShellDisposeListener(this);
                if (this.trayListener != null) {
                    this.slave.getMonitor().getTrayItem().removeDisposeListener(this.trayListener);
                }
                this.trayListener = listener;
                this.slave.getMonitor().getTrayItem().addDisposeListener(listener);
                view.addDisposeListener(listener);
            } catch (Exception e) {
                e.printStackTrace();
                // The field still points at the disposed shell; the isDisposed check above lets
                // the next selection try again.
                this.shell.dispose();
            }

        }
    }
}
