/*
 * Constructs the TrayIcon inside run and stores it in TrayIcon.instance, which create then
 * returns.
 */
package com.alvilia.imogen.slave.tray;

import com.alvilia.imogen.slave.Slave;

final class TrayIconCreator implements Runnable {
    private final Slave slave;

    TrayIconCreator(Slave slave) {
        this.slave = slave;
    }

    public final void run() {
        TrayIcon.instance = new TrayIcon(slave);
    }
}
