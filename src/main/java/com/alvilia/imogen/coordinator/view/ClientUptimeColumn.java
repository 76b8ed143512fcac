/*
 * Column showing each slave's uptime, with Formats.shortDuration text for display and the raw
 * getUptime value as the sort key.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.util.Formats;

/**
 * Column showing the uptime.
 */
final class ClientUptimeColumn extends ColumnDefinition {
	ClientUptimeColumn(ClientTable table, String name, int width) {
		super(name, 60);
	}

	@Override
	public final Comparable getSortValue(Object element) {
		final Slave2 slave = (Slave2) element;
		// The raw value, not the formatted text, is returned, so ordering follows the duration
		// rather than the string.
		return slave.getUptime();
	}

	@Override
	public final String getText(Object element) {
		final Slave2 slave = (Slave2) element;
		return Formats.shortDuration(slave.getUptime());
	}
}
