/*
 * Disposes the status window held by a ShowViewAction when a watched widget is disposed. It then
 * clears the reference, so the next selection builds a new window.
 */
package com.alvilia.imogen.slave.ui.menu.actions;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ShellDisposeListener implements DisposeListener
{
	private ShowViewAction action;
	
	ShellDisposeListener(ShowViewAction action)
	{
		this.action = action;
	}
	
	public final void widgetDisposed(final DisposeEvent e)
	{
		if (action.shell != null)
		{
			action.shell.dispose();
			action.shell = null;
		}
	}
}
