/*
 * Opens the single peers window, a shell holding a SlavePanel, or brings the open one to the
 * front. Two dispose listeners tie the window to the tray item. PeersDisposeListener disposes the
 * window when the tray item goes away. The window's own listener removes that tray listener when
 * the window closes first, so a later tray disposal does not reach a closed window.
 */
package com.alvilia.imogen.slave.actions2;

import com.alvilia.imogen.slave.actions.SlavePanel;
import com.alvilia.imogen.slave.tray.TrayIcon;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class PeersAction extends SelectionAdapter implements DisposeListener {
    /**
     * Package-visible because PeersDisposeListener disposes and clears it.
     */
    Shell shell;
    private final TrayIcon slave;

    public PeersAction(TrayIcon slave) {
        this.slave = slave;
    }

    public final void widgetSelected(SelectionEvent event) {
        if(this.shell != null && !this.shell.isDisposed()) {
            this.shell.forceActive();
        } else {
            this.shell = new Shell(Display.getDefault());
            this.shell.setText("Imogen Peers");
            this.shell.setImage(Images.getAppIcon());
            this.shell.setLayout(new FillLayout());
            new SlavePanel(this.shell, 0);
            this.shell.open();
            final PeersDisposeListener trayListener = new PeersDisposeListener(this);
            this.slave.getTrayItem().addDisposeListener(trayListener);
            this.shell.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    // SWT rejects listener calls on a disposed widget, so the tray item is checked
                    // first.
                    if(!PeersAction.this.slave.getTrayItem().isDisposed()) {
                        PeersAction.this.slave.getTrayItem().removeDisposeListener(trayListener);
                    }
                }
            });
        }
    }

    public final void widgetDisposed(DisposeEvent event) {
        this.shell = null;
    }
}
