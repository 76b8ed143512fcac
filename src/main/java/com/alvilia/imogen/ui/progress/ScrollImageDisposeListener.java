/*
 * Frees the image held by a ScrollableImageCanvas when the canvas is disposed, because setImage
 * leaves the canvas owning every image it is given.
 */
package com.alvilia.imogen.ui.progress;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ScrollImageDisposeListener implements DisposeListener {

    private ScrollableImageCanvas owner;

    ScrollImageDisposeListener(ScrollableImageCanvas owner) {
        this.owner = owner;
    }

    @Override
    public final void widgetDisposed(DisposeEvent event) {
        if (owner.image != null) {
            owner.image.dispose();
        }
    }
}
