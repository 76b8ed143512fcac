package com.alvilia.imogen.ui.tray;

import com.alvilia.imogen.slave.actions.SlaveDashboard;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;

/**
 * A listener that can open and close the control board.
 */
public final class PeersTrayListener extends SelectionAdapter implements DisposeListener {

    /**
     * Shell of the open board, if any; reused instead of opening another.
     */
    Shell shell;

    /**
     * Tray item whose disposal also closes the board.
     */
    private final TrayItem trayItem;

    /**
     * Listener registered on the tray item to close the open board, if any.
     */
    private ShellDisposeListener trayDisposeListener;

    /**
     * Constructs a new listener that only opens or closes the
     * control board.
     * 
     * @param trayItem Tray item that will be associated to the widget.
     */
    public PeersTrayListener(TrayItem trayItem) {
        // Rejected early because the tray item is used again on later selections.
        if (trayItem == null) {
            throw new NullPointerException();
        }

        this.trayItem = trayItem;
    }

    @Override
    public final void widgetSelected(SelectionEvent ignored) {
        // Is a board active?
        if (shell != null && !shell.isDisposed()) {
            // Don't add -- make existing board show on top.
            shell.forceActive();
        } else {
            // Open a fresh board.
            shell = new Shell(Display.getDefault());
            shell.setText("Imogen Peers");
            shell.setImage(Images.getImogenIcon16());
            shell.setLayout(new FillLayout());
            new SlaveDashboard(shell, SWT.NONE);
            shell.open();
            // Each new board replaces the previous listener, so disposing the tray item also
            // disposes whichever board is open.
            if (trayDisposeListener != null) {
                trayItem.removeDisposeListener(trayDisposeListener);
            }
            trayDisposeListener = new ShellDisposeListener(this);
            trayItem.addDisposeListener(trayDisposeListener);
        }
    }

    /**
     * Forgets the board's shell once it has been disposed so a
     * new one can be created if requested.
     * 
     * @param event The disposal event.
     */
    @Override
    public final void widgetDisposed(DisposeEvent event) {
        shell = null;
    }
}
