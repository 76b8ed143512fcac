package com.alvilia.imogen.builder.dependencies;

import com.alvilia.collect.ObservableList2;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.ui.ObservableTableView;

import org.eclipse.swt.widgets.Composite;

final class JobTable extends ObservableTableView
{
    JobTable(TeamStatusPanel this$0, Composite parent, ObservableList2 list)
    {
        super(parent, list);
    }

    @Override
    protected final ColumnSpec[] createColumns()
    {
        // Each entry gives a header label and a width; the array order is the column order shown.
        return new ColumnSpec[] {
                new ConfigOwnerColumn(this, "Tool Set",  100),
                new ConfigNameColumn(this,  "Team",      50),
                new ConfigTypeColumn(this,  "OS",        50),
                new ConfigPathColumn(this,  "Files",    350),
                new ConfigEnabledColumn(this,"Checksum", 80)
        };
    }
}
