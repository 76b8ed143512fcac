package com.alvilia.imogen.ui.progress;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;

/**
 * Permits a ProgressCanvas to paint itself.
 */
final class ProgressPaintListener implements PaintListener {

    /**
     * Owning ProgressCanvas.
     */
    private ProgressCanvas owner;

    /**
     * Constructs a new paint listener for a ProgressCanvas.
     * 
     * @param owner Owning ProgressCanvas.
     */
    ProgressPaintListener(ProgressCanvas owner) {
        this.owner = owner;
    }

    @Override
    public final void paintControl(PaintEvent event) {
        // Forwards every paint request to the owner, which draws from its off-screen buffer.
        owner.paintBar(event);
    }
}
