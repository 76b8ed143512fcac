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

	/**
	 * The 002 graph tab (GraphComposite) opens its nodes in the 002 AnalysisView.
	 */
	private GraphComposite graph;
	private com.alvilia.imogen.builder.Builder context;

	NodeDoubleClickAdapter(GraphComposite graph, com.alvilia.imogen.builder.Builder context)
	{
		this.graph = graph;
		this.context = context;
		this.builder = null;
	}
	
	/**
	 * The hover listener sets selectedNode, so this opens whatever node was last under the
	 * pointer.
	 */
	public final void mouseDoubleClick(MouseEvent e)
	{
		if (graph != null)
		{
			if (graph.selectedNode != null)
			{
				Set selection = graph.selectedNode.getMembers();
				// Several members are wrapped in one group named "Selection". A single member is
				// opened on its own.
				if (selection.size() > 1)
				{
					new com.alvilia.imogen.builder.browser.AnalysisView(graph.getShell(), context,
							new NodeCollection("Selection", selection));
				}
				else
				{
					new com.alvilia.imogen.builder.browser.AnalysisView(graph.getShell(), context,
							(Browsable) selection.iterator().next());
				}
			}
			return;
		}
		if (view.selectedNode != null)
		{
			Set members = view.selectedNode.getMembers();
			// Several members open together as one "Selection" collection. Otherwise the node is
			// assumed to hold exactly one member.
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
