/*
 * Column whose text for a HostName row is that host's address text, as returned by getAddressText.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.ui.ColumnDefinition;

/**
 * Column showing the address of a host.
 */
final class HostAddressColumn extends ColumnDefinition
{
	HostAddressColumn(CoordinatorPanel panel, String title, int width)
	{
		super(title, 180);
	}

	@Override
	public final String getText(Object row)
	{
		HostName host = (HostName) row;
		// A null row shows "?" instead of throwing a NullPointerException.
		if (host == null) return "?";
		else
		{
			return host.getAddressText();
		}
	}
}
