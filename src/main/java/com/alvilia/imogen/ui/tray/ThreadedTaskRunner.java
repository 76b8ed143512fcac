package com.alvilia.imogen.ui.tray;

import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.ui.options.ControlPanel;

import org.eclipse.swt.widgets.Display;

/**
 * ControlPanel that clears its owner's reference when closed or accepted, then passes the accepted
 * options to the owner on a new thread.
 */
final class ThreadedTaskRunner extends ControlPanel {

    /**
     * Liaison to send task events to.
     */
    final PeersActionListener owner;

    /**
     * Customizes ControlPanel message passing using provided
     * liaison; other parameters are forwarded without change.
     * 
     * @param owner PeersActionListener that manages task status.
     * @param parent Parent display.
     * @param userConfig Configuration to edit.
     * @param centralConfig The central configuration.
     */
    ThreadedTaskRunner(PeersActionListener owner, Display parent, Settings2 userConfig, Settings2 centralConfig) {
        super(parent, userConfig, centralConfig);
        this.owner = owner;
    }

    @Override
    protected final void close() {
        // Release the owner's reference, then close.
        owner.task = null;
        super.close();
    }

    @Override
    protected final void accept() {
        // Release the owner's reference, accept, then hand the
        // options to the owner on a separate thread.
        owner.task = null;
        super.accept();

        Thread taskLauncher = new TaskThread(this);
        // Non-daemon, so the JVM keeps running until handle returns.
        taskLauncher.setDaemon(false);
        taskLauncher.start();
    }
}
