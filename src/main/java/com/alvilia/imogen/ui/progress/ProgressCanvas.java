package com.alvilia.imogen.ui.progress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Displays a textual progress bar.  The displayed text indicates
 * current status by exclusive inversion; text is light on filled
 * background up to the current progress width, and dark on normal
 * background from there to the end of the image.  Thus, it is
 * guaranteed to be readable in all cases.
 */
public abstract class ProgressCanvas extends Canvas {

    /**
     * Color to use for normal text and background.
     */
    private Color background;

    /**
     * Color to use for active indicator.
     */
    Color fillColor;

    /**
     * Color to use for empty text.
     */
    Color emptyTextColor;

    /**
     * Color to use for active text.
     */
    Color filledTextColor;

    /**
     * Buffer in which bar is rendered before being presented onscreen.
     */
    Image buffer;

    /**
     * Current value to display.
     */
    protected int current;

    /**
     * Total possible value for progress bar to display.
     */
    protected int total;

    /**
     * FontMetrics to track text size and center on-screen.
     */
    private FontMetrics fontMetrics;

    /**
     * The width to which the bar was last filled; used to 
     * avoid redrawing when progress doesn't change.
     */
    private int lastFilledWidth;

    /**
     * Constructs a new ProgressCanvas as a child of the
     * specified parent Composite.
     * 
     * @param parent Parent composite.
     * @param toolTip Tool tip text.
     */
    public ProgressCanvas(Composite parent, String toolTip) {
        // NO_BACKGROUND is used because paintBar covers the whole area with the buffer image, so a
        // platform background erase would only add flicker.
        super(parent, SWT.NO_BACKGROUND | SWT.BORDER);
        setToolTipText(toolTip);
        // The parent's color is not allocated here, so the dispose listener does not free it.
        this.background = parent.getBackground();
        fillColor = new Color(getDisplay(), 60, 60, 250);
        emptyTextColor = new Color(getDisplay(), 0, 0, 0);
        filledTextColor = new Color(getDisplay(), 250, 250, 250);
        addDisposeListener(new ProgressDisposeListener(this));
        addPaintListener(new ProgressPaintListener(this));
        // -1 matches no real width, so the first paint always renders the buffer.
        lastFilledWidth = -1;
    }

    /**
     * Updates the total amount which may be filled in progress bar.
     * 
     * @param newTotal New total value to set.
     */
    public final void setTotal(int newTotal) {
        this.total = newTotal;
    }

    /**
     * Updates the currnet amount which appears filled in the progress bar.
     * 
     * @param newCurrent New current value to set.
     */
    public final void setCurrent(int newCurrent) {
        this.current = newCurrent;
    }

    /**
     * Paints the display to the onscreen GC provided by the specified event.
     * 
     * @param event Paint event to update.
     */
    protected final void paintBar(PaintEvent event) {
        final int width = getBounds().width;
        final int height = getBounds().height;

        int filledWidth;
        if (total != 0) {
            // Computed in double so width * current cannot overflow int. For example, width 200,
            // current 30 and total 120 give 50 pixels.
            filledWidth = (int) ((double) width * current / total);
        } else {
            filledWidth = width; // Total of zero => fill 100% of bar. 
        }

        String text = getLabelText();

        // Make sure we have buffer of the right size.
        if ((buffer == null) || (width != buffer.getBounds().width || height != buffer.getBounds().height)) {
            if (buffer != null) {
                buffer.dispose();
            }

            buffer = new Image(getDisplay(), width, height);
            fontMetrics = event.gc.getFontMetrics();
            // A fresh buffer has to be drawn in any case.
            lastFilledWidth = -1;
        }

        if (lastFilledWidth != filledWidth) {
            int minX = (width - fontMetrics.getAverageCharWidth() * text.length()) / 2;
            int minY = (height - (fontMetrics.getHeight() + fontMetrics.getDescent())) / 2;

            GC gc = new GC(buffer);

            // Two clipped passes draw the same text twice: dark over the unfilled part, then light
            // over the filled part, which gives the inverted look.
            gc.setClipping(filledWidth, 0, width - filledWidth, height);
            gc.setBackground(background);
            gc.fillRectangle(filledWidth, 0, width - filledWidth, height);
            gc.setForeground(emptyTextColor);
            gc.drawString(text, minX, minY, true);

            gc.setClipping(0, 0, filledWidth, height);
            // With total zero the whole bar counts as filled but uses the normal background, so it
            // looks empty rather than complete.
            gc.setBackground((total != 0) ? fillColor : background);
            gc.fillRectangle(0, 0, filledWidth, height);
            gc.setForeground(filledTextColor);
            gc.drawString(text, minX, minY, true);

            gc.dispose();

            lastFilledWidth = filledWidth;
        }

        // The buffer is copied even when nothing was re-rendered, because the screen area may have
        // been exposed.
        event.gc.drawImage(buffer, 0, 0);
    }

    /**
     * Returns the text to be presented in the label.
     * 
     * @return Label to output.
     */
    abstract String getLabelText();
}
