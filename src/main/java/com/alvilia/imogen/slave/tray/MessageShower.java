/*
 * Builds and opens a titled window that shows one SlaveMessage through a MessageComposite.
 * TrayIcon.showMessage queues it with asyncExec, so it runs on the display thread without making
 * the caller wait.
 */
package com.alvilia.imogen.slave.tray;

import com.alvilia.imogen.slave.SlaveMessage;
import com.alvilia.imogen.slave.actions.MessageComposite;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens a non-modal message window. Failures are logged rather than thrown into the event loop.
 */
final class MessageShower implements Runnable {
    private final SlaveMessage msg;
    private TrayIcon trayIcon;

    MessageShower(TrayIcon trayIcon, SlaveMessage msg) {
        this.trayIcon = trayIcon;
        this.msg = msg;
    }

    public final void run() {
        try {
            // A shell with only the display as parent is a top-level window, so it stays open
            // after run returns.
            Shell shell = new Shell(this.trayIcon.display);
            shell.setLayout(new FillLayout());
            // The composite is not stored. As the shell's child, FillLayout stretches it over the
            // window.
            new MessageComposite(msg, shell, SWT.CLOSE | SWT.TITLE | SWT.BORDER);
            shell.setText("Imogen: Message");
            shell.setImage(Images.getImogenIcon16());
            shell.open();
        } catch (RuntimeException e) {
            TrayIcon.log.fatal(e);
        } catch (Exception e) {
            TrayIcon.log.fatal(e);
        }
    }
}
