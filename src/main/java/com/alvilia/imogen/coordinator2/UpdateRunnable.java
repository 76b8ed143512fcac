package com.alvilia.imogen.coordinator2;

final class UpdateRunnable implements Runnable {
    private HostTable table;
    
    UpdateRunnable(HostTable table) {
        this.table = table;
    }
    
    /**
     * Run through syncExec, so the refresh happens on the UI thread.
     */
    public final void run() {
        this.table.refresh();
    }
}
