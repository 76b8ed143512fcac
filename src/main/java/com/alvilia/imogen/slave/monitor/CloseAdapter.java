package com.alvilia.imogen.slave.monitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adapts the close button to close existing dialog.
 */
final class CloseAdapter extends SelectionAdapter
{
	/** The window. */
	private SlaveMonitorWindow window;


	/**
	 * Instantiates a new close adapter.
	 * 
	 * @param window The window
	 */
	CloseAdapter(SlaveMonitorWindow window)
	{
		this.window = window;
	}


	public final void widgetSelected(SelectionEvent e)
	{
		// Disposing the shell also stops the resolver and discovery loops, which both stop once
		// isDisposed is true.
		this.window.shell.dispose();
	}

}
