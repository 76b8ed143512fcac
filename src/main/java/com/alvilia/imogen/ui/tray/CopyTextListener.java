package com.alvilia.imogen.ui.tray;

import com.alvilia.imogen.utils.Platform;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A listener that passes the text set in its constructor to
 * Platform.openUrl when its associated widget is selected.
 */
public final class CopyTextListener extends SelectionAdapter {

    /**
     * Text to pass on.
     */
    private String text;

    /**
     * Constructs a new instance of this listener class with the
     * text to pass on.
     * 
     * @param text Text to pass on.
     */
    public CopyTextListener(String text) {
        // The text is fixed at construction, so every selection passes the same value.
        this.text = text;
    }

    /**
     * Provided by SelectionAdapter to invoke the listener when
     * the associated widget is triggered.
     * 
     * @param ignored Selection event from SWT, ignored.
     */
    @Override
    public final void widgetSelected(SelectionEvent ignored) {
        // The selection event carries nothing needed here; only the stored text is used.
        Platform.openUrl(text);
    }

}
