/*
 * Handles the "Kick and Blacklist" choice: each selected connection's peer is added to the shared
 * ConnectionRegistry, and the connection is then closed.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Connection;
import com.alvilia.imogen.slave.ConnectionRegistry;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class KickAndBlacklistSelectionListener extends SelectionAdapter
{
	private final List slaves;

	KickAndBlacklistSelectionListener(KickMenuProvider provider, List slaves)
	{
		super();
		this.slaves = slaves;
	}

	@Override
	public final void widgetSelected(SelectionEvent e)
	{
		ConnectionRegistry registry = ConnectionRegistry.getInstance();
		// record each connection in the registry before dropping it, then save once
		for (Iterator i = slaves.iterator(); i.hasNext();)
		{
			// Each element must be a Connection; another type throws ClassCastException before
			// saveConnections runs, so peers added earlier in the loop stay unsaved.
			Connection connection = (Connection) i.next();
			registry.addConnection(connection.getPeer());
			connection.close();
		}
		registry.saveConnections();
	}
}
