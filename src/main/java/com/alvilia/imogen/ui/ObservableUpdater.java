/*
 * Refreshes a viewer on the display after an observed change, doing nothing once the viewer's
 * control is disposed.
 */
package com.alvilia.imogen.ui;

import java.util.Observable;

import org.eclipse.jface.viewers.StructuredViewer;

final class ObservableUpdater implements Runnable {

    private StructuredViewer owner;
    private final Observable changed;

    ObservableUpdater(StructuredViewer owner, Observable changed) {
        this.owner = owner;
        this.changed = changed;
    }

    public final void run() {
        if (!owner.getControl().isDisposed()) {
            // A null change refreshes everything; otherwise only the changed Observable's element
            // is refreshed.
            if (changed == null) {
                owner.refresh();
            } else {
                owner.refresh(changed);
            }
        }
    }
}
