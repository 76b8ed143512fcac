/*
 * Shows the panel's status text in the label, with the progress bar's remaining step count
 * appended when two or more steps remain.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.widgets.Label;

final class ProgressLabelUpdater implements Runnable {

    private Label label;
    private TabbedPanel panel;

    ProgressLabelUpdater(TabbedPanel tabbedPanel, Label label) {
        this.panel = tabbedPanel;
        this.label = label;
    }

    public final void run() {
        if (!this.label.isDisposed()) {
            final int barRemaining = panel.barUpdater.maximum - panel.barUpdater.value;
            if (panel.statusText != null) {
                // For example, maximum 10 and value 7 shows "text (3 to do)", while value 9 shows
                // just the text. A null status text leaves the label unchanged.
                if (barRemaining < 2) {
                    label.setText(panel.statusText);
                } else {
                    label.setText(new StringBuilder(String.valueOf(panel.statusText)).append(" (").append(barRemaining).append(" to do)").toString());
                }
            }
        }
    }
}
