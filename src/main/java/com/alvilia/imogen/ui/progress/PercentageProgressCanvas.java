package com.alvilia.imogen.ui.progress;

import org.eclipse.swt.widgets.Composite;

/**
 * A ProgressCanvas that renders a percentage label and displays 
 * progress relative to a 0-100% value; this canvas does not 
 * display actual bytes transferred.
 */
public final class PercentageProgressCanvas extends ProgressCanvas {

    /**
     * Constructs a new PercentageProgressCanvas as a child of the
     * specified Composite.
     * 
     * @param parent Parent Composite to contain the new canvas.
     */
    public PercentageProgressCanvas(Composite parent) {
        super(parent, "Percentage of Phase Complete");
    }

    /**
     * Returns a label that shows a percentage value as an
     * integer followed by percent sign.
     */
    @Override
    protected final String getLabelText() {
        if (total != 0) {
            // The value is truncated toward zero, so 2 of 3 shows 66%. A zero total gives an empty
            // label.
            return (int) (100.0 * current / total) + "%";
        } else {
            return "";
        }
    }
}
