/*
 * Logs the request, then asks the Tanuki service wrapper to stop the JVM with exit code 0.
 */
package com.alvilia.imogen.slave.tray;

import org.tanukisoftware.wrapper.WrapperManager;

final class StopTask implements Runnable {
    public final void run() {
        TrayIcon.log.info("Stop requested from UI");
        WrapperManager.stop(0);
    }
}
