/*
 * Column showing how many jobs a client has done; it sorts by the count itself rather than by its
 * text.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnDefinition;

final class SlaveCountColumn extends ColumnDefinition
{
	SlaveCountColumn(SlaveTable host, String title, int alignment)
	{
		super(title, 60);
	}

	@Override
	public final Comparable getSortValue(Object row)
	{
		Client model = (Client) row;
		// Sorting on the count gives 9 before 10, while sorting on text would put "10" before "9".
		return model.getJobsDone();
	}

	@Override
	public final String getText(Object row)
	{
		Client model = (Client) row;
		return model.getJobsDone() + "";
	}
}
