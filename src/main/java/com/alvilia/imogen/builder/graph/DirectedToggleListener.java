/*
 * Copies the Directed check box state into the settings, which choose between dot and neato and
 * set the edge style at the next render.
 */
package com.alvilia.imogen.builder.graph;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class DirectedToggleListener extends SelectionAdapter {

    private GraphComposite graph;

    DirectedToggleListener(GraphComposite graph) {
        this.graph = graph;
    }

    public final void widgetSelected(SelectionEvent e) {
        graph.settings.directed = graph.directedButton.getSelection();
    }
}
