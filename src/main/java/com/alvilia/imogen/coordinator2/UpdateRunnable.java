package com.alvilia.imogen.coordinator2;

final class UpdateRunnable implements Runnable {
    private HostTable host;
    
    UpdateRunnable(HostTable table) {
        this.host = table;
    }
    
    /**
     * Run through syncExec, so the refresh happens on the UI thread.
     */
    public final void run() {
        this.host.refresh();
    }
}
