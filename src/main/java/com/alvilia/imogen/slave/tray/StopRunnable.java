package com.alvilia.imogen.slave.tray;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Logs an informational message and stops the slave using the wrapper.
 */
final class StopRunnable implements Runnable {

    StopRunnable(StopMenuListener stopMenuListener) {
    }


    /**
     * Stops the slave, logs out an informative message 
     * and stops the Slave through the wrapper.
     */
    public final void run() {
        TrayIcon.log.info("Stop requested from UI");
        // Exit code 0; the wrapper stops the JVM and this call does not return.
        WrapperManager.stop(0);
    }

}
