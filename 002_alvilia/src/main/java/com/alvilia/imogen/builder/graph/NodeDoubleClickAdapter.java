/*
 * Opens an analysis view for the node under the pointer when the canvas is double-clicked, relying
 * on the hover listener to have recorded that node in selectedNode.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.browser.AnalysisView;
import com.alvilia.imogen.ItemGroup;
import com.alvilia.imogen.Item;

import java.util.Set;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

final class NodeDoubleClickAdapter extends MouseAdapter {

    private GraphComposite graph;
    private final Builder context;

    NodeDoubleClickAdapter(GraphComposite graph, Builder context) {
        this.graph = graph;
        this.context = context;
    }

    public final void mouseDoubleClick(MouseEvent e) {
        // Nothing happens when the pointer was last seen off every node area.
        if (graph.selectedNode != null) {
            Set selection = graph.selectedNode.getMembers();
            // Several members are wrapped in one group named Selection; otherwise the single
            // member is opened, so the member set is expected to be non-empty.
            if (selection.size() > 1) {
                new AnalysisView(graph.getShell(), context, new ItemGroup(
                                    "Selection", selection));
            } else {
                new AnalysisView(graph.getShell(), context, (Item) selection
                                    .iterator().next());
            }
        }
    }
}
