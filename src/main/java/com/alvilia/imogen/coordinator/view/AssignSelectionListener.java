/*
 * Turns a chosen job entry into queued work: for each selected row it enqueues a ClientAssignTask
 * on the shared Nexus instance instead of doing the assignment inside the menu handler.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.io.nexus.Nexus;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AssignSelectionListener extends SelectionAdapter
{
	private final List slaves;
	private final Slave2 slave;

	AssignSelectionListener(AssignMenuProvider provider, List slaves, Slave2 slave)
	{
		super();
		this.slaves = slaves;
		this.slave = slave;
	}

	@Override
	public final void widgetSelected(SelectionEvent e)
	{
		for (Iterator i = slaves.iterator(); i.hasNext();)
		{
			// Each element must be a Client; any other type throws ClassCastException, and tasks
			// already enqueued for earlier rows stay queued.
			Client target = (Client) i.next();
			Nexus.getInstance().enqueue(new ClientAssignTask(this, target, slave));
		}
	}
}
