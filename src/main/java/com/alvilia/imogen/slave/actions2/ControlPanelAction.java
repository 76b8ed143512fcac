package com.alvilia.imogen.slave.actions2;

import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.slave.logs.LogViewer;

import java.io.IOException;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class ControlPanelAction extends SelectionAdapter {
    /**
     * Runs its own event loop until the control window closes, so this call returns only after
     * that.
     */
    public final void widgetSelected(SelectionEvent event) {
        try {
            Display display = Display.getDefault();
            Shell shell = new Shell(display);
            LogViewer pane = new LogViewer(shell, Slave.getLogFile());

            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }

                // Refreshes after every pass, including each wake from sleep, so the view follows
                // the slave's log while the window is open.
                pane.flushNewLines();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
