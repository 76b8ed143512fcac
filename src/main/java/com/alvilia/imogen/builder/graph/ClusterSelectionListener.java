/*
 * Copies the Cluster checkbox state into the view's settings; nothing is redrawn here, so the
 * change shows only on the next render.
 */
package com.alvilia.imogen.builder.graph;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ClusterSelectionListener extends SelectionAdapter
{
	private GraphView view;
	
	ClusterSelectionListener(GraphView view)
	{
		this.view = view;
	}
	
	public final void widgetSelected(SelectionEvent e)
	{
		view.settings.cluster = view.clusterButton.getSelection();
	}
}
