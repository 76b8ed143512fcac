/*
 * Reacts to clicks on table column headers. Clicking a different column makes it the sort column
 * and stores its index in the window. Clicking the current sort column flips the window's
 * ascending flag and the header arrow. Either way the viewer refreshes, which re-sorts the rows
 * through SlaveTableViewer.compare.
 */
package com.alvilia.imogen.slave.monitor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Changes current sort direction.
 */
final class SortColumnListener implements Listener
{

	/** The window. */
	private SlaveMonitorWindow window;


	/**
	 * Instantiates a new sort column listener.
	 * 
	 * @param window The window
	 */
	SortColumnListener(SlaveMonitorWindow window)
	{
		this.window = window;
	}


	public final void handleEvent(Event e)
	{
		if (e.widget != this.window.table.getSortColumn())
		{
			this.window.table.setSortColumn((TableColumn)e.widget);

			// The event carries only the column widget, so this searches for its position. That
			// position matches the case numbers in getColumnValue.
			for (int i = 0; i < this.window.table.getColumnCount(); i++)
			{
				if (this.window.table.getColumn(i) == e.widget)
				{
					this.window.sortColumnIndex = i;
					break;
				}
			}
		}
		else
		{
			// The current direction is kept when switching columns and inverted only on a repeat
			// click.
			this.window.sortAscending = !this.window.sortAscending;
			this.window.table.setSortDirection(this.window.sortAscending
				? SWT.DOWN
				: SWT.UP);
		}
		this.window.viewer.refresh();
	}

}
