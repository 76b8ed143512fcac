/*
 * Runs on the display: redraws the scheduler's control, calls t() on its ab, and refreshes the
 * panel's memory gauge at most every 500 ms.
 */
package com.alvilia.imogen.ui;

final class RedrawTask implements Runnable {

    private RedrawScheduler owner;
    private long lastUpdate;

    RedrawTask(RedrawScheduler owner) {
        this.owner = owner;
    }

    public final void run() {
        if (!owner.owner.isShellDisposed()) {
            if (owner.redrawControl != null) {
                owner.redrawControl.redraw();
            }
            if (owner.updatable != null) {
                owner.updatable.t();
            }
            final long now = System.currentTimeMillis();
            // lastUpdate starts at 0, so the first run updates the gauge.
            if (lastUpdate + 500 < now) {
                lastUpdate = now;
                owner.owner.updateMemoryGauge();
            }
        }
    }
}
