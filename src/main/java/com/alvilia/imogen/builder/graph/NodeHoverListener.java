/*
 * Tracks which graph node is under the mouse, updates the status label and the canvas tooltip, and
 * records that node in the view's selectedNode for the double-click listener.
 */
package com.alvilia.imogen.builder.graph;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.widgets.Label;

final class NodeHoverListener implements MouseMoveListener
{
	private GraphView view;
	private final Label label;
	
	NodeHoverListener(GraphView view, Label label)
	{
		this.view = view;
		this.label = label;
	}
	
	public final void mouseMove(MouseEvent event)
	{
		if (view.imageMap != null)
		{
			// Adding the scroll offsets turns canvas coordinates into image coordinates.
			GraphNode node = view.imageMap.findNode(event.x+view.canvas.getScrollX(), event.y+view.canvas.getScrollY());
			if (node != null)
			{
				// The texts are reset only when the pointer moves onto a different node or leaves
				// one, not on every move.
				if (view.selectedNode != node)
				{
					// Labels separate names with a literal backslash-n pair, so a label of a.c,
					// backslash-n, b.c is shown as "a.c, b.c".
					label.setText(node.label().replace("\\n", ", "));
					view.canvas.setToolTipText(node.getTooltip());
				}
			}
			else if (view.selectedNode != null)
			{
				label.setText("Hover over or double-click nodes for more information");
				view.canvas.setToolTipText("");
			}
			view.selectedNode = node;
		}
	}
}
