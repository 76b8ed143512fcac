package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnDefinition;

/**
 * Column showing the address.
 */
final class ClientAddressColumn extends ColumnDefinition {
	ClientAddressColumn(ClientTable table, String name, int width) {
		super(name, 180);
	}

	@Override
	public final String getText(Object element) {
		final Slave2 slave = (Slave2) element;
		// Same address source that handleRequest uses when parsing requests.
		return slave.getPeer().getAddressText();
	}
}
