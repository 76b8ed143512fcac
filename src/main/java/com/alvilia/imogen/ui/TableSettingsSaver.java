/*
 * Dispose listener that writes a ColumnTable's sort column and direction to its settings file, one
 * value per line, in the order the ColumnTable constructor reads them back.
 */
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



    public final void widgetDisposed( DisposeEvent event )
    {
        XmlLineList lines = new XmlLineList();
        lines.add( Integer.toString( table.sortColumn ) );
        lines.add( Boolean.toString( table.sortAscending ) );

        try
        {
            lines.writeToFile( table.configFile().getAbsolutePath() );
        }
        catch ( IOException e )
        {
            // A failed write is printed and otherwise ignored, since the table is already being
            // disposed.
            e.printStackTrace();
        }
    }
}
