/*
 * Table of slave rows drawn from the coordinator's job collection, built from ten column
 * definitions. Three icons are loaded once as package fields, and ClientStatusColumn reads them
 * directly from this table.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Coordinator;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.ObservableTable;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * This view displays all clients in a table.
 */
public final class ClientTable extends ObservableTable {
	// Cache a few images.
	Image busyIcon = Images.loadImage("hourglass.png");
	Image lightningIcon = Images.loadImage("lightning.png");
	Image errorIcon = Images.loadImage("error.png");

	public ClientTable(Coordinator coordinator, Composite holder, int style) {
		// Rows come from coordinator.getJobs(), and every column here casts its row to Slave2.
		super(holder, coordinator.getJobs(), style);
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.ui.ObservableTable#createColumns()
	 */
	@Override
	protected final ColumnDefinition[] createColumns() {
		// Each width passed here equals the width that column's constructor fixes for itself, so
		// changing a number here has no effect; edit the column class instead.
		return new ColumnDefinition[] {
				new ClientStatusColumn(this, "", 32, false),
				new ClientNameColumn(this, "Client", 180),
				new ClientAddressColumn(this, "Address", 180),
				new ClientVersionColumn(this, "Version", 60),
				new ClientOsColumn(this, "OS", 60),
				new AssignedSlavesColumn(this, "Assigned Slaves", 140),
				new ClientJobsColumn(this, "Jobs", 60),
				new ClientUptimeColumn(this, "Uptime", 60),
				new RequiredToolsColumn(this, "Required Tools", 300),
				new MacAddressColumn(this, "MAC Address", 180),
		};
	}
}
