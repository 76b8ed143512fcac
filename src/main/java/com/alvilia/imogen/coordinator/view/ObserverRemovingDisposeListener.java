/*
 * Pairs with the addObserver call in CoordinatorPanel's constructor. Without this removal, later
 * registry changes would keep calling update on a panel whose control is gone, and update
 * refreshes through syncExec.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.slave.ConnectionRegistry;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Stops the panel observing the registry once its control is disposed.
 */
final class ObserverRemovingDisposeListener implements DisposeListener
{
	private CoordinatorPanel panel;
	/**
	 * The registry is kept here so removal targets the same instance the panel registered with.
	 */
	private final ConnectionRegistry slaveManager;

	ObserverRemovingDisposeListener(CoordinatorPanel panel, ConnectionRegistry manager)
	{
		this.panel = panel;
		this.slaveManager = manager;
	}

	/**
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
	 */
	public final void widgetDisposed(DisposeEvent event)
	{
		slaveManager.deleteObserver(panel);
	}
}
