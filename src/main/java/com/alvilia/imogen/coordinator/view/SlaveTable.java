package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Coordinator;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.ObservableTable;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * This view displays all slaves that are known about in a table.
 */
public final class SlaveTable extends ObservableTable {
	// Cache the status icons.
	Image acceptIcon = Images.loadImage("accept.png");
	Image lightningIcon = Images.loadImage("lightning.png");
	Image idleIcon = Images.loadImage("lightbulb_off.png");
	Image pauseIcon;
	Image hourglassIcon;
	Image errorIcon = Images.loadImage("error.png");
	Image warningIcon;

	/**
	 * Creates a table listing the coordinator's slaves.
	 * @param coordinator The coordinator providing the slaves.
	 * @param holder The parent composite.
	 * @param style The table style.
	 */
	public SlaveTable(Coordinator coordinator, Composite holder, int style) {
		// Rows come from coordinator.getSlaves().
		super(holder, coordinator.getSlaves(), style);
		// Field initialisers run after the super constructor, so no icon is loaded while it runs.
		pauseIcon = Images.loadImage("control_pause_blue.png");
		hourglassIcon = Images.loadImage("hourglass.png");
		warningIcon = Images.loadImage("exclamation.png");
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.ui.ObservableTable#createColumns()
	 */
	@Override
	protected final ColumnDefinition[] createColumns() {
		// The array order is the on-screen column order. The header text is given separately from
		// each column class.
		return new ColumnDefinition[] {
				new StatusIconColumn(this, "", 32, false),
				new SlaveAddressColumn(this, "Name", 180),
				new SlaveOwnerColumn(this, "Address", 180),
				new SlaveStateColumn(this, "Team", 60),
				new SlaveNameColumn2(this, "Version", 60),
				new SlaveIdColumn(this, "OS", 60),
				new ConnectionStatusColumn(this, "Status", 200),
				new SlaveCountColumn(this, "Jobs", 60),
				new SlaveTimeColumn(this, "Uptime", 60),
		};
	}
}
