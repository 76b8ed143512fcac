package com.alvilia.imogen.slave.tray;

/**
 * Disposes the TrayItem through the GUI thread.
 */
final class TrayDisposer implements Runnable {
    
    private TrayIcon tray; 
    
    TrayDisposer(TrayIcon tray) {
        this.tray = tray;
    }
    
    public final void run() {
        // Queued with asyncExec, which also wakes the event loop so it sees the stop flag.
        tray.trayItem.dispose();
    }
}
