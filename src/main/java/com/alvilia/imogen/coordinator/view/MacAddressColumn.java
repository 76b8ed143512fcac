/*
 * Column showing the MAC address a slave reported in its information, or "?" while that
 * information is still null.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnDefinition;

/**
 * Column showing the MAC address.
 */
final class MacAddressColumn extends ColumnDefinition {
	MacAddressColumn(ClientTable table, String name, int width) {
		super(name, 180);
	}

	@Override
	public final String getText(Object element) {
		final Slave2 slave = (Slave2) element;
		return slave.getMac();
	}
}
