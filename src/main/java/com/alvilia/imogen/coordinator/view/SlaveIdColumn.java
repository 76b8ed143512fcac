/*
 * Column whose text for a client row is its getOs value; the row must be a Client, or the cast
 * fails.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnDefinition;

final class SlaveIdColumn extends ColumnDefinition
{
	SlaveIdColumn(SlaveTable host, String title, int alignment)
	{
		super(title, 60);
	}

	@Override
	public final String getText(Object row)
	{
		Client model = (Client) row;
		return model.getOs();
	}
}
