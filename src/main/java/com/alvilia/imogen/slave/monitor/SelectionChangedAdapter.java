package com.alvilia.imogen.slave.monitor;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Enables buttons when a slave is selected.
 */
final class SelectionChangedAdapter extends SelectionAdapter
{

	/** The window. */
	private SlaveMonitorWindow window;


	/**
	 * Instantiates a new selection changed adapter.
	 * 
	 * @param window The window
	 */
	SelectionChangedAdapter(SlaveMonitorWindow window)
	{
		this.window = window;
	}


	public final void widgetSelected(SelectionEvent e)
	{
		// selection event
		final boolean selEnabled = this.window.table.getSelectionCount() > 0;

		// All buttons are enabled when at least one row is selected and disabled when none is.
		for (Button button : this.window.actionButtons)
		{
			button.setEnabled(selEnabled);
		}

		// build up a list of selected slave connections
		this.window.selectedSlaves = new ArrayList(this.window.table.getSelectionCount());
		// The list is replaced on each event rather than cleared, and sized to the current
		// selection count.
		for (final Iterator iter = ((IStructuredSelection)this.window.viewer.getSelection()).iterator(); iter.hasNext();)
		{
			this.window.selectedSlaves.add((SlaveHost)iter.next());
		}
	}

}
