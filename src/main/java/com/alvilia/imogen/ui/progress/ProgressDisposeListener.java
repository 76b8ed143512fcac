package com.alvilia.imogen.ui.progress;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Permits a ProgressCanvas to free off any manually-allocated
 * SWT resources when the Canvas itself is disposed.
 */
final class ProgressDisposeListener implements DisposeListener {

    /**
     * Owning ProgressCanvas.
     */
    private ProgressCanvas owner;

    /**
     * Constructs a new disposer for the ProgressCanvas.
     * 
     * @param owner Owning ProgressCanvas.
     */
    ProgressDisposeListener(ProgressCanvas owner) {
        this.owner = owner;
    }

    @Override
    public final void widgetDisposed(DisposeEvent event) {
        // The three colors were allocated in the ProgressCanvas constructor, so they must be freed
        // here. The buffer exists only after the first paint.
        owner.fillColor.dispose();
        owner.emptyTextColor.dispose();
        owner.filledTextColor.dispose();

        if (owner.buffer != null) {
            owner.buffer.dispose();
        }
    }
}
