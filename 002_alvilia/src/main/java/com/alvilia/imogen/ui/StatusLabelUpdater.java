/*
 * Copies the owning panel's latest message into the status label when run, as queued by
 * TabbedPanel.accept; a disposed label is left alone.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.widgets.Label;

public final class StatusLabelUpdater implements Runnable {

    private Label label;
    private TabbedPanel owner;

    StatusLabelUpdater(TabbedPanel owner, Label label) {
        this.owner = owner;
        this.label = label;
    }

    public final void run() {
        if (!this.label.isDisposed()) {
            label.setText(owner.message);
        }
    }
}
