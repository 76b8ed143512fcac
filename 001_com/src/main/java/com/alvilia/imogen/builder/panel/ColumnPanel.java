package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.ObservableTable;
import com.alvilia.util.ObservableList;

import org.eclipse.swt.widgets.Composite;

/**
 * The table of tool sets (Environment items) the coordinator panel recruits for.
 */
final class ColumnPanel extends ObservableTable
{
    ColumnPanel(CoordinatorPanel owner, Composite parent, ObservableList items)
    {
        super(parent, items);
    }

    @Override
    protected final ColumnDefinition[] createColumns()
    {
        // The array order is the column order shown.
        return new ColumnDefinition[] {
            new MessageColumn(this, "Tool Set", 100),
            new StatusTextColumn(this, "Team", 50),
            new TitleColumn(this, "Version", 50),
            new NameColumn(this, "Path", 350),
            new FlagColumn(this, "Available", 80)
        };
    }
}
