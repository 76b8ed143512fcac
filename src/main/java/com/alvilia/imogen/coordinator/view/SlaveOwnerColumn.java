/*
 * Column whose text for a client row is the address text of its peer.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnDefinition;

final class SlaveOwnerColumn extends ColumnDefinition
{
	SlaveOwnerColumn(SlaveTable host, String title, int alignment)
	{
		super(title, 180);
	}

	@Override
	public final String getText(Object row)
	{
		Client model = (Client) row;
		// The peer is dereferenced without a check, so it must be non-null.
		return model.getPeer().getAddressText();
	}
}
