package com.alvilia.imogen.slave.tray;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Logs an informational message and restarts the slave using the wrapper.
 */
final class RestartRunnable implements Runnable {

    RestartRunnable(RestartMenuListener restartMenuListener) {
    }

    /**
     * Restart action for Slave, logs out an informative message 
     * and restarts the Slave through the wrapper.
     */
    public final void run() {
        TrayIcon.log.info("Restart requested from UI");
        // Runs off the UI thread, started by RestartMenuListener; the wrapper restarts the JVM.
        WrapperManager.restart();
    }
}
