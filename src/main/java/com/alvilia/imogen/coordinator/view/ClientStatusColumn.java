/*
 * Icon-only column that picks, per slave, one of three icons cached in ClientTable, with null as
 * its text.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnDefinition;

import org.eclipse.swt.graphics.Image;

/**
 * Column showing a status icon.
 */
final class ClientStatusColumn extends ColumnDefinition {
	private ClientTable table;
	
	ClientStatusColumn(ClientTable table, String name, int width, boolean sortable) {
		// Width is fixed at 32, and false is passed whatever the sortable argument holds.
		super(name, 32, false);
		this.table = table;
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.ui.ColumnDefinition#getText(java.lang.Object)
	 */
	@Override
	public final String getText(Object element) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.alvilia.imogen.ui.ColumnDefinition#getImage(java.lang.Object)
	 */
	@Override
	public final Image getImage(Object element) {
		final Slave2 slave = (Slave2) element;
		final Image image;
		// The error icon is checked first, so it wins over the client-count test below.
		if (slave.isTimingOut()) {
			image = this.table.errorIcon;
		} else if (slave.getClientCount() > 0) {
			image = this.table.lightningIcon;
		} else {
			image = this.table.busyIcon;
		}
		return image;
	}
}
