/*
 * Column showing the comma-joined toolset names a slave last requested, "?" before any request, or
 * a timing-out warning.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnDefinition;

/**
 * Column showing the required tools.
 */
final class RequiredToolsColumn extends ColumnDefinition {
	RequiredToolsColumn(ClientTable table, String name, int width) {
		super(name, 300);
	}

	@Override
	public final String getText(Object element) {
		final Slave2 slave = (Slave2) element;
		// When isTimingOut is true, the warning replaces the tool list.
		if (slave.isTimingOut()) {
			return "Warning: Timing Out";
		}
		return slave.getTools();
	}
}
