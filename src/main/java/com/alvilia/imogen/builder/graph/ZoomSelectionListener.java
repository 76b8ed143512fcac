/*
 * Turns the chosen zoom item into a power of two and stores it in the view's settings.
 */
package com.alvilia.imogen.builder.graph;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ZoomSelectionListener extends SelectionAdapter
{
	private GraphView view;
	
	ZoomSelectionListener(GraphView view)
	{
		this.view = view;
	}
	
	public final void widgetSelected(SelectionEvent e)
	{
		// Item index 3 gives 1 << 3 = 8, which matches "Zoom: 8x"; the value is only stored here
		// and takes effect on the next render.
		view.settings.zoom = (1 << view.zoomCombo.getSelectionIndex());
	}
}
