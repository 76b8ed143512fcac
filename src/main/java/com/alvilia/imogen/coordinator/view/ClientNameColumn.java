/*
 * Column whose text is the slave's describe() result: the peer's short name, a slash, then (port -
 * 8111) / 10, e.g. port 8131 gives "/2".
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnDefinition;

/**
 * Column showing the client description.
 */
final class ClientNameColumn extends ColumnDefinition {
	ClientNameColumn(ClientTable table, String name, int width) {
		super(name, 180);
	}

	@Override
	public final String getText(Object element) {
		final Slave2 slave = (Slave2) element;
		return slave.describe();
	}
}
