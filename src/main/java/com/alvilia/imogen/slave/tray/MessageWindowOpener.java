/*
 * Opens a standalone window showing one slave message; TrayIcon.showMessage queues it with
 * asyncExec, so the shell is built on the display thread.
 */
package com.alvilia.imogen.slave.tray;

import com.alvilia.imogen.slave.SlaveMessage;
import com.alvilia.imogen.slave.actions.MessageComposite;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens a window showing a message.
 */
final class MessageWindowOpener implements Runnable {
    
    private TrayIcon tray;

    private final SlaveMessage message;

    MessageWindowOpener(TrayIcon tray, SlaveMessage message) {
        this.tray = tray;
        this.message = message;
    }
    
    /**
     * Creates the message window and opens it.
     */
    public final void run() {
        try {
            // The shell is not stored anywhere and stays open until the user closes it; any
            // exception while building it is caught below, so it does not reach the display's
            // event loop.
            final Shell shell = new Shell(tray.display);
            shell.setLayout(new FillLayout());
            
            new MessageComposite(message, shell, SWT.CLOSE | SWT.TITLE | SWT.BORDER);
            shell.setText("Imogen: Message");
            shell.setImage(Images.getImogenIcon16());

            shell.open();    
        } catch (RuntimeException re) {
            
            TrayIcon.log.fatal(re);
        } catch (Exception e) {
            
            TrayIcon.log.fatal(e);
        }
    }
}
