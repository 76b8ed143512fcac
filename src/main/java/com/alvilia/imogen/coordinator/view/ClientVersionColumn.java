package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnDefinition;

/**
 * Column showing the version.
 */
final class ClientVersionColumn extends ColumnDefinition {
	ClientVersionColumn(ClientTable table, String name, int width) {
		super(name, 60);
	}

	@Override
	public final String getText(Object element) {
		final Slave2 slave = (Slave2) element;
		// Shows "?" until the slave's info has arrived.
		return slave.getVersion();
	}
}
