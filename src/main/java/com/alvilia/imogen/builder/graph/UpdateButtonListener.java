/*
 * Re-renders the graph with the current settings through the composite's updateGraph when Update
 * is pressed.
 */
package com.alvilia.imogen.builder.graph;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class UpdateButtonListener extends SelectionAdapter {

    private GraphComposite graph;

    UpdateButtonListener(GraphComposite graph) {
        this.graph = graph;
    }

    public final void widgetSelected(SelectionEvent e) {
        graph.updateGraph();
    }
}
