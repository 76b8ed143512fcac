package com.alvilia.imogen.ui.progress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A simple Composite that renders the specified icon and a label
 * at a location dedicated to the specific widget.
 */
public class LabelledImagePanel extends Composite {

    /**
     * Internal label that represents the icon.
     */
    private Label imageLabel;

    /**
     * Text shown next to the icon.
     */
    private Label textLabel;

    /**
     * Constructs a new instance of a Labelled image panel
     * as a child of the specified parent.  The image will
     * appear at top left, followed by the text.
     * 
     * @param parent Parent Composite.
     * @param icon Icon image to render, <b> not </b> copied.
     */
    public LabelledImagePanel(Composite parent, Image icon) {
        super(parent, SWT.BORDER);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        setLayout(layout);

        imageLabel = new Label(this, SWT.NONE);
        // The image is shared, not copied, so the caller stays responsible for disposing it after
        // the panel.
        imageLabel.setImage(icon);

        textLabel = new Label(this, SWT.NONE);
        GridData textLayout = new GridData();
        // A fixed width hint keeps the layout stable as the text length changes.
        textLayout.widthHint = 80;
        textLabel.setLayoutData(textLayout);
    }

    /**
     * Sets the label's text to new content; the icon is left
     * unchanged.
     * 
     * @param text Name to apply to the label portion.
     */
    protected final void setLabelText(String text) {
        // Updates arrive through asyncExec and may land after disposal, and setting text on a
        // disposed label throws.
        if (!textLabel.isDisposed()) {
            textLabel.setText(text);
        }
    }
}
