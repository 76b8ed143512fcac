package com.alvilia.imogen.slave.monitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Action button adapter.
 */
final class ActionItemAdapter extends SelectionAdapter
{
	/** The window. */
	private SlaveMonitorWindow window;
	
	private final SlaveAction action;


	/**
	 * Instantiates a new action button adapter.
	 * 
	 * @param window The window
	 * @param action The action
	 */
	ActionItemAdapter(SlaveMonitorWindow window, SlaveAction action)
	{
		this.window = window;
		this.action = action;
	}


	public final void widgetSelected(SelectionEvent e)
	{
		// Buttons start disabled and are enabled only once a row is selected, which is also when
		// selectedSlaves gets set.
		this.action.perform(this.window.selectedSlaves);
	}

}
