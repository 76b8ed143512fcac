package com.alvilia.imogen.builder.panel;

import com.alvilia.util.ObservableList;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.ObservableTable;

import org.eclipse.swt.widgets.Composite;

final class ColumnPanel extends ObservableTable
{
    ColumnPanel(CoordinatorPanel panel, Composite parent, ObservableList list)
    {
        super(parent, list);
    }

    @Override
    protected final ColumnDefinition[] createColumns()
    {
        // Each entry gives a header label and a width; the array order is the column order shown.
        return new ColumnDefinition[] {
                new MessageColumn(this, "Tool Set",  100),
                new StatusTextColumn(this,  "Team",      50),
                new TitleColumn(this,  "OS",        50),
                new NameColumn(this,  "Files",    350),
                new FlagColumn(this,"Checksum", 80)
        };
    }
}
