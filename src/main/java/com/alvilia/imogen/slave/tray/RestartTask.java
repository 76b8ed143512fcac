/*
 * Logs the request, then asks the Tanuki service wrapper to restart the JVM.
 */
package com.alvilia.imogen.slave.tray;

import org.tanukisoftware.wrapper.WrapperManager;

final class RestartTask implements Runnable {
    public final void run() {
        TrayIcon.log.info("Restart requested from UI");
        WrapperManager.restart();
    }
}
