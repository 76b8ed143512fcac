/*
 * Table column that shows, for each slave row, how many clients are currently attached to it, as a
 * decimal string.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnDefinition;

/**
 * Column showing the number of assigned slaves.
 */
final class AssignedSlavesColumn extends ColumnDefinition {
	AssignedSlavesColumn(ClientTable table, String name, int width) {
		// The width argument is ignored; this constructor always passes 140.
		super(name, 140);
	}

	@Override
	public final String getText(Object element) {
		final Slave2 slave = (Slave2) element;
		return new StringBuilder().append(slave.getClientCount()).toString();
	}
}
