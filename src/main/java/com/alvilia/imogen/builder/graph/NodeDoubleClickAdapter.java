/*
 * Opens an AnalysisWindow for the node the hover listener last marked as selected, so a
 * double-click acts on whatever node was under the pointer at the last mouse move.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.analysis.AnalysisWindow;

import java.util.Set;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

final class NodeDoubleClickAdapter extends MouseAdapter
{
	private GraphView view;
	private final BuildRunner builder;
	
	NodeDoubleClickAdapter(GraphView view, BuildRunner builder)
	{
		this.view = view;
		this.builder = builder;
	}
	
	public final void mouseDoubleClick(MouseEvent e)
	{
		if (view.selectedNode != null)
		{
			Set members = view.selectedNode.getMembers();
			// Several members open together as one collection named "Selection", and a single
			// member opens directly; a node with no members reaches the else branch, where
			// iterator().next() throws NoSuchElementException.
			if (members.size() > 1)
			{
				new AnalysisWindow(view.getShell(), builder, new NodeCollection("Selection", members));
			}
			else
			{
				new AnalysisWindow(view.getShell(), builder, (Browsable)members.iterator().next());
			}
		}
	}
}
