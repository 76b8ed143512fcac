/*
 * Renders each Client row as its peer's address text in a 180-wide column.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnDefinition;

final class SlaveAddressColumn extends ColumnDefinition
{
	SlaveAddressColumn(SlaveTable host, String title, int alignment)
	{
		super(title, 180);
	}

	@Override
	public final String getText(Object row)
	{
		// Rows must be Client; any other type fails this cast.
		Client model = (Client) row;
		return model.getPeer().getAddressText();
	}
}
