package com.alvilia.imogen.builder.analysis;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Launches the chooser's current selection when the control is selected.
 */
final class SelectionHandler extends SelectionAdapter {

    private PeerChooser chooser;

    SelectionHandler(final PeerChooser chooser) {
        this.chooser = chooser;
    }

    /**
     * Every selection event launches the chooser's current selection; no state is checked here.
     */
    public final void widgetSelected(final SelectionEvent selectionEvent) {
        chooser.launchSelected();
    }
}
