/*
 * Table viewer over a SlaveCollection that lists each host as one row across sixteen columns. They
 * run from a status icon through name, team, coordinator, version and hardware details to IP and
 * MAC address. The viewer loads the four status images that StatusIconColumn reads through
 * package-visible fields, and it attaches a context menu handler at construction. createColumns
 * and getItems override ObservableTable hooks that supply the column set and the rows.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.ContextMenuHandler;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.ObservableTable;
import com.alvilia.imogen.slave.SlaveCollection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public final class HostTableViewer extends ObservableTable {

    /**
     * Loaded per viewer and shared by StatusIconColumn, which picks one image per row.
     */
    Image onImage = Images.loadImage("lightbulb.png");
    Image offImage = Images.loadImage("lightbulb_off.png");
    Image addImage = Images.loadImage("lightbulb_add.png");
    Image crossImage = Images.loadImage("cross.png");

    public HostTableViewer(final Composite parent, final SlaveCollection hosts) {
        super(parent, hosts, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        this.getTable().setLinesVisible(true);
        new ContextMenuHandler(this);
    }

    @Override
    protected final ColumnDefinition[] createColumns() {
        return new ColumnDefinition[]{
                new StatusIconColumn(this, " ", 24), new HostColumn(this, "Host", 120),
                new TeamColumn(this, "Team", 60), new CoordinatorColumn(this, "Coordinator", 140),
                new VersionColumn(this, "Version", 60), new OsColumn(this, "OS", 60),
                new StatusColumn(this, "Status", 200), new PingColumn(this, "Ping", 60),
                new CpuColumn(this, "CPU", 120), new CountColumn(this, "#", 60),
                new SpeedColumn(this, "Speed", 60), new CacheColumn(this, "Cache", 80),
                new MemUsedColumn(this, "Mem Used", 120), new VMemUsedColumn(this, "VMem Used", 120),
                new IpColumn(this, "IP Address", 100), new MacColumn(this, "MAC Address", 120)};
    }

    @Override
    protected final Object[] getItems() {
        final SlaveCollection list;
        // The backing collection must be a SlaveCollection, or the cast fails.
        list = (SlaveCollection)this.collection;
        return list.toArray(new SlaveInfo[list.size()]);
    }
}
