/*
 * Shows each Client's uptime in a 60-wide column: the text uses a short duration format, while
 * sorting uses the raw uptime.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.util.Formats;

final class SlaveTimeColumn extends ColumnDefinition
{
	SlaveTimeColumn(SlaveTable host, String title, int alignment)
	{
		super(title, 60);
	}

	@Override
	public final Comparable getSortValue(Object row)
	{
		Client model = (Client) row;
		// Ordering therefore follows the uptime value itself, not its formatted string.
		return model.getUptime();
	}

	@Override
	public final String getText(Object row)
	{
		Client model = (Client) row;
		return Formats.shortDuration(model.getUptime());
	}
}
