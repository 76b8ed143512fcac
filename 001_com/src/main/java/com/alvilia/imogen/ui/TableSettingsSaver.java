package com.alvilia.imogen.ui;

import com.alvilia.util.XmlLineList;

import java.io.IOException;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class TableSettingsSaver implements DisposeListener
{
    private ColumnTable table;

    TableSettingsSaver( ColumnTable table )
    {
        this.table = table;
    }

    private SortableTableView viewer;

    TableSettingsSaver( SortableTableView viewer )
    {
        this.viewer = viewer;
    }



    /**
     * Writes the sort column and then the ascending flag, the order ColumnTable's constructor
     * reads them. Errors are only printed.
     */
    public final void widgetDisposed( DisposeEvent event )
    {
        XmlLineList lines = new XmlLineList();
        lines.add( Integer.toString( viewer != null ? viewer.sortColumn : table.sortColumn ) );
        lines.add( Boolean.toString( viewer != null ? viewer.sortAscending : table.sortAscending ) );

        try
        {
            lines.writeToFile( ( viewer != null ? viewer.getConfigFile() : table.configFile() ).getAbsolutePath() );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }
}
