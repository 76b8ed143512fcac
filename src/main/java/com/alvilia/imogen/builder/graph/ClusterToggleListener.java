/*
 * Copies the Cluster check box state into the settings; the graph changes only at the next render.
 */
package com.alvilia.imogen.builder.graph;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ClusterToggleListener extends SelectionAdapter {

    private GraphComposite graph;

    ClusterToggleListener(GraphComposite graph) {
        this.graph = graph;
    }

    public final void widgetSelected(SelectionEvent e) {
        graph.settings.cluster = graph.clusterButton.getSelection();
    }
}
