package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.slave.ConnectionRegistry;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.ColumnTable;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.widgets.Composite;

/**
 * This GUI component shows the hosts known to the connection registry.
 * <p/>
 * Information displayed includes the name and the address of each host.
 */
public final class CoordinatorPanel extends ColumnTable implements Observer
{
	/**
	 * Creates the table with the specified SWT stylebits and keeps it refreshed while the registry changes.
	 * @param parent is the widget that will own this table.
	 * @param style is a bitmask of SWT Style Bits denoting specific behaviours and visuals for the widget.
	 */
	public CoordinatorPanel(Composite parent, int style)
	{
		super(parent, style);
		ConnectionRegistry registry = ConnectionRegistry.getInstance();
		registry.addObserver(this);
		// Removes the observer when the table is disposed, so registry changes no longer reach a
		// dead widget.
		this.getControl().addDisposeListener(new ObserverRemovingDisposeListener(this, registry));
		this.setInput(registry);
	}

	/**
	 * This callback occurs when the model signalled a change.
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public final void update(Observable o, Object arg)
	{
		// Blocks the notifying thread until the refresh has run on the display thread. Widgets may
		// only be touched there.
		display.syncExec(new PanelRefreshRunnable(this));
	}

	/**
	 * Creates all of the columns necessary for this table.
	 */
	@Override
	protected final ColumnDefinition[] createColumns()
	{
		return new ColumnDefinition[] { new HostNameColumn(this, "Host Name", 180), new HostAddressColumn(this, "Host Address", 180) };
	}

	/**
	 * Gets all of the items that should be displayed in this table.
	 */
	@Override
	protected final Object[] getItems()
	{
		// Reads the registry on each call, so a refresh always shows its current connections.
		return ConnectionRegistry.getInstance().getConnections();
	}
}
