/*
 * Shows one image in a bordered canvas with both scroll bars, shifting the drawing by the bars'
 * selections. setImage takes ownership of the new image and disposes the previous one. It then
 * resizes both scroll ranges and repaints. The scroll listeners repaint on every bar move, and the
 * dispose listener frees the last image. Any part of the client area that the image does not cover
 * is filled with the paint GC's background colour.
 */
package com.alvilia.imogen.ui.progress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

public final class ScrollableImageCanvas extends Canvas {

    private ScrollBar verticalBar;
    private ScrollBar horizontalBar;
    Image image;

    public ScrollableImageCanvas(Composite parent) {
        super(parent, SWT.NO_BACKGROUND | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        this.verticalBar = this.getVerticalBar();
        this.horizontalBar = this.getHorizontalBar();

        verticalBar.addSelectionListener(new VerticalScrollListener(this));
        horizontalBar.addSelectionListener(new HorizontalScrollListener(this));

        addDisposeListener(new ScrollImageDisposeListener(this));
        addPaintListener(new ScrollImagePaintListener(this));
    }

    public final void setImage(Image image) {
        if (this.image != null) {
            this.image.dispose();
        }

        this.image = image;
        // Scroll ranges are sized against the client area at the time of this call. With a null
        // image, both bars are reset to zero and disabled.
        updateScrollBar(horizontalBar, (image == null) ? 0 : image.getImageData().width, getClientArea().width);
        updateScrollBar(verticalBar, (image == null) ? 0 : image.getImageData().height, getClientArea().height);
        this.redraw();
    }

    private static void updateScrollBar(ScrollBar bar, int imageSize, int visibleSize) {
        // scrollAmount is how far the image overhangs the view. For example, a 1000-pixel image in
        // a 400-pixel area gives a maximum of 600 and a page step of 360.
        int scrollAmount = imageSize - visibleSize;
        if (scrollAmount > 0) {
            bar.setMaximum(scrollAmount);
            bar.setEnabled(true);
            bar.setPageIncrement((int) (visibleSize * 0.9));
            // Pulls back a selection that lies beyond a range that has just become shorter.
            if (bar.getSelection() >= scrollAmount) {
                bar.setSelection(scrollAmount - 1);
            }
        } else {
            bar.setSelection(0);
            bar.setEnabled(false);
        }
    }

    protected final void paintImage(PaintEvent event) {
        int width = this.getClientArea().width;
        int height = this.getClientArea().height;

        // Nothing to paint in an empty client area.
        if ((width == 0) || (height == 0)) {
            return;
        }

        if (image == null) {
            event.gc.fillRectangle(0, 0, width, height);
            return;
        }

        // Negative offsets shift the image so that the scrolled-to point lands at the origin. The
        // strips to the right of and below the image are then filled.
        event.gc.drawImage(image, -horizontalBar.getSelection(), -verticalBar.getSelection());
        int rightDelta = width - image.getImageData().width;
        int bottomDelta = height - image.getImageData().height;
        if (rightDelta > 0) {
            event.gc.fillRectangle(image.getImageData().width, 0, rightDelta, height);
        }

        if (bottomDelta > 0) {
            event.gc.fillRectangle(0, image.getImageData().height, width, bottomDelta);
        }
    }

    public final int getScrollX() {
        return horizontalBar.getSelection();
    }

    public final int getScrollY() {
        return verticalBar.getSelection();
    }
}
