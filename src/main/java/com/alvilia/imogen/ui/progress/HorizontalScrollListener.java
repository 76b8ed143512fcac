/*
 * Repaints the owning ScrollableImageCanvas whenever its horizontal scroll bar moves, so
 * paintImage draws the image at the new offset.
 */
package com.alvilia.imogen.ui.progress;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class HorizontalScrollListener extends SelectionAdapter {

    private ScrollableImageCanvas owner;

    HorizontalScrollListener(ScrollableImageCanvas owner) {
        this.owner = owner;
    }

    @Override
    public final void widgetSelected(SelectionEvent event) {
        owner.redraw();
    }
}
