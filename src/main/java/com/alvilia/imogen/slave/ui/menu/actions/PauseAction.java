/*
 * Menu selection handler that toggles the slave's pause state each time it is selected.
 */
package com.alvilia.imogen.slave.ui.menu.actions;

import com.alvilia.imogen.slave.Slave;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public final class PauseAction extends SelectionAdapter
{
	private final Slave slave;
	
	public PauseAction(Slave slave)
	{
		this.slave = slave;
	}
	
	public final void widgetSelected(final SelectionEvent e)
	{
		slave.togglePause();
	}
}
