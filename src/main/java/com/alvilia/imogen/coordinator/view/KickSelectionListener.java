/*
 * Handles the plain Kick choice by closing every selected connection, without adding peers to the
 * registry or saving it.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Connection;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class KickSelectionListener extends SelectionAdapter
{
	private final List slaves;

	KickSelectionListener(KickMenuProvider provider, List slaves)
	{
		super();
		this.slaves = slaves;
	}

	@Override
	public final void widgetSelected(SelectionEvent ev)
	{
		for (Iterator i = slaves.iterator(); i.hasNext();)
		{
			// Each element must be a Connection; another type throws ClassCastException, and later
			// connections stay open.
			Connection connection = (Connection) i.next();
			connection.close();
		}
	}
}
