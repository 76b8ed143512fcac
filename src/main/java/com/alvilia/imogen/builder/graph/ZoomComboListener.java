/*
 * Turns the chosen zoom entry into a scale by shifting, so index 3 (Zoom: 8x) gives 1 << 3 = 8 for
 * the next render.
 */
package com.alvilia.imogen.builder.graph;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ZoomComboListener extends SelectionAdapter {

    private GraphComposite graph;

    ZoomComboListener(GraphComposite graph) {
        this.graph = graph;
    }

    public final void widgetSelected(SelectionEvent e) {
        graph.settings.scale = 1 << graph.zoomCombo.getSelectionIndex();
    }
}
