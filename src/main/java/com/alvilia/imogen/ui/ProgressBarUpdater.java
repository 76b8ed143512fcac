/*
 * Applies the maximum and value fields to the panel's progress bar when run; TabbedPanel sets both
 * fields before queuing it, and a disposed bar is skipped.
 */
package com.alvilia.imogen.ui;

final class ProgressBarUpdater implements Runnable {

    public int value;
    public int maximum;
    private TabbedPanel tabbedPanel;

    ProgressBarUpdater(TabbedPanel tabbedPanel) {
        this.tabbedPanel = tabbedPanel;
    }

    public final void run() {
        if (!tabbedPanel.progressBar.isDisposed()) {
            tabbedPanel.progressBar.setMaximum(maximum);
            tabbedPanel.progressBar.setSelection(value);
            tabbedPanel.progressBar.redraw();
        }
    }
}
