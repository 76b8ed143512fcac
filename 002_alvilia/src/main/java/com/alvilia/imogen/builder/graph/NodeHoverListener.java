/*
 * Tracks which node lies under the mouse on the graph canvas, updates the hover label and tooltip,
 * and stores that node in selectedNode for the double-click handler.
 */
package com.alvilia.imogen.builder.graph;

import java.util.Iterator;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.widgets.Label;

final class NodeHoverListener implements MouseMoveListener {

    private GraphComposite graph;
    private final Label hoverLabel;

    NodeHoverListener(GraphComposite graph, Label hoverLabel) {
        this.graph = graph;
        this.hoverLabel = hoverLabel;
    }

    public final void mouseMove(MouseEvent e) {
        if (graph.imageMap == null)
            return;
        ImageMap map = graph.imageMap;
        GraphNode node = null;
        // Event coordinates are relative to the visible area, so adding the scroll offsets gives
        // image coordinates that match the map.
        int x = e.x + graph.canvas.getScrollX();
        int y = e.y + graph.canvas.getScrollY();

        // Areas are tested in map order, and the first containing shape wins.
        for (Iterator i = map.areas.iterator(); i.hasNext();) {
            NodeHitArea area = (NodeHitArea) i.next();
            if (area.getShape().contains(x, y)) {
                node = area.node;
                break;
            }
        }

        if (node != null) {
            // Text is rewritten only when the pointer reaches a different node, and dot's line
            // breaks in the label become commas.
            if (graph.selectedNode != node) {
                hoverLabel.setText(node.getLabel().replace("\\n", ", "));
                graph.canvas.setToolTipText(node.getTooltip());
            }
        } else if (graph.selectedNode != null) {
            hoverLabel
                .setText("Hover over or double-click nodes for more information");
            graph.canvas.setToolTipText("");
        }

        graph.selectedNode = node;
    }
}
