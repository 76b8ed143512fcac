package com.alvilia.imogen.slave.tray;

import com.alvilia.imogen.slave.Slave;

/**
 * Creates a TrayIcon in the UI thread.
 */
final class TrayIconCreator implements Runnable {

    /** the slave that the TrayIcon updates */
    private final Slave slave;
    
    TrayIconCreator(Slave slave) {
        this.slave = slave;
    }

    /**
     * Creates the actual TrayIcon object.
     */
    public final void run() {
        // Runs on the UI thread so the display and widgets belong to it. create() reads instance
        // after execute() returns.
        TrayIcon.instance = new TrayIcon(slave);
    }

}
