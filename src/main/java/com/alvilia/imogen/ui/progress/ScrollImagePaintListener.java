/*
 * Forwards each paint request of a ScrollableImageCanvas to its paintImage method, which draws the
 * image at the current scroll offsets.
 */
package com.alvilia.imogen.ui.progress;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;

final class ScrollImagePaintListener implements PaintListener {

    private ScrollableImageCanvas owner;

    ScrollImagePaintListener(ScrollableImageCanvas owner) {
        this.owner = owner;
    }

    @Override
    public final void paintControl(PaintEvent event) {
        owner.paintImage(event);
    }
}
