/*
 * Selection listener that copies the viewer's structured selection into the chooser's peerList and
 * enables the chooser's execute button exactly when at least one element is selected.
 */
package com.alvilia.imogen.builder.analysis;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Updates the chooser's peer list and execute button when the selection changes.
 */
final class StateChangeHandler implements ISelectionChangedListener {

    private PeerChooser chooser;

    StateChangeHandler(PeerChooser chooser) {
        this.chooser = chooser;
    }

    public final void selectionChanged(final SelectionChangedEvent event) {

        IStructuredSelection selection = (IStructuredSelection) event.getSelection();

        // Replaced on every change, so an empty selection leaves an empty list.
        chooser.peerList = selection.toList();

        chooser.executeButton.setEnabled(!selection.isEmpty());
    }
}
