package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.slave.ConnectionRegistry;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listener to release slave addresses from the connection registry.
 */
final class ReleaseSlavesListener extends SelectionAdapter {
	/** Hosts to remove. */
	private final List slaves;

	/**
	 * Creates a new listener that removes the specified slaves from the registry.
	 * @param slaves
	 */
	ReleaseSlavesListener(AllowMenuProvider allowMenuProvider, List slaves) {
		this.slaves = slaves;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public final void widgetSelected(SelectionEvent e) {
		// Every element must be a HostName; each is removed from the shared registry.
		for (Iterator it = this.slaves.iterator(); it.hasNext();) {
			final HostName slave = (HostName) it.next();
			ConnectionRegistry.getInstance().removeConnection(slave);
		}
		
		// Saves once after all removals rather than per host, even when the list is empty.
		ConnectionRegistry.getInstance().saveConnections();
	}
}
