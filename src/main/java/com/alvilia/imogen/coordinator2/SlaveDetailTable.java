package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Coordinator;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.ObservableTableView;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Lists the coordinator's clients, one Slave2 per row. StatusIconColumn reads the three
 * package-visible icons.
 */
public final class SlaveDetailTable extends ObservableTableView {
    Image hourglassIcon;
    Image lightningIcon;
    Image errorIcon;
    
    public SlaveDetailTable(Coordinator coordinator, Composite composite, int style) {
        super(composite, coordinator.getJobs(), style);
        this.hourglassIcon = Images.loadImage("hourglass.png");
        this.lightningIcon = Images.loadImage("lightning.png");
        this.errorIcon = Images.loadImage("error.png");
    }

    @Override
    protected final ColumnSpec[] createColumns() {
        // Array order is column order. Every column here casts rows to Slave2, so the
        // model must hold only clients.
        return new ColumnSpec[] { new StatusIconColumn(this, "", 32, false),
                new NameColumn(this, "Address", 180),
                new VersionColumn(this, "Version", 60),
                new TeamColumn(this, "OS", 60),
                new AssignedSlavesColumn(this, "Assigned Slaves", 140),
                new RequiredToolsColumn(this, "Required Tools", 300),
                new JobsColumn(this, "Jobs", 60),
                new UptimeColumn(this, "Uptime", 60),
                new MacAddressColumn(this, "MAC Address", 180)};
    }
}
