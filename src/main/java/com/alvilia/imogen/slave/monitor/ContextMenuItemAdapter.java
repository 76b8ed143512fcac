package com.alvilia.imogen.slave.monitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Executes the selected action for each selected slave.
 */
final class ContextMenuItemAdapter extends SelectionAdapter
{

	/** The listener. */
	private ContextMenuListener listener;

	/** The action. */
	private final SlaveAction action;


	/**
	 * Instantiates a new context menu item adapter.
	 * 
	 * @param listener The listener
	 * @param action The action to perform when the menu item is clicked
	 */
	ContextMenuItemAdapter(ContextMenuListener listener, SlaveAction action)
	{
		this.listener = listener;
		this.action = action;
	}


	public final void widgetSelected(SelectionEvent e)
	{
		// The selection is read when the item is clicked, so the action gets the rows selected at
		// that moment and not a copy taken when the menu was built.
		action.perform(listener.window.selectedSlaves);
	}

}
