package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Coordinator;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.ObservableTableView;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Lists the coordinator's slaves, one Client per row. StatusIconColumn2 reads the
 * package-visible icons below.
 */
public final class SlaveTable extends ObservableTableView {
    Image acceptIcon = Images.loadImage("accept.png");
    Image lightningIcon = Images.loadImage("lightning.png");
    Image offIcon = Images.loadImage("lightbulb_off.png");
    Image pauseIcon;
    Image hourglassIcon;
    Image errorIcon;
    Image warningIcon;

    public SlaveTable(Coordinator coordinator, Composite composite, int style) {
        super(composite, coordinator.getSlaves(), style);
        this.errorIcon = Images.loadImage("error.png");
        this.pauseIcon = Images.loadImage("control_pause_blue.png");
        this.hourglassIcon = Images.loadImage("hourglass.png");
        this.warningIcon = Images.loadImage("exclamation.png");
    }

    @Override
    protected final ColumnSpec[] createColumns() {
        // Array order is the on-screen column order. Every column here casts rows to
        // Client, so the model must hold only slaves.
        return new ColumnSpec[] { new StatusIconColumn2(this, "", 32, false),
                new AddressColumn(this, "Address", 180),
                new TeamColumn2(this, "Team", 60),
                new VersionColumn2(this, "Version", 60),
                new OsColumn(this, "OS", 60), new StatusColumn(this, "Status", 200),
                new JobsColumn2(this, "Jobs", 60), new UptimeColumn2(this, "Uptime", 60)};
    }
}
