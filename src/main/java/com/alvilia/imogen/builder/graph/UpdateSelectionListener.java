/*
 * Renders the graph again with the current settings when Update is pressed, which applies any
 * checkbox or zoom changes made since the last render.
 */
package com.alvilia.imogen.builder.graph;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class UpdateSelectionListener extends SelectionAdapter
{
	private GraphView view;
	
	UpdateSelectionListener(GraphView view)
	{
		this.view = view;
	}
	
	public final void widgetSelected(SelectionEvent e)
	{
		view.renderImage();
	}
}
