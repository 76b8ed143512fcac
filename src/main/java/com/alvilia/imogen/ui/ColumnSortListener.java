package com.alvilia.imogen.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

final class ColumnSortListener implements Listener
{
    private ColumnTable table;

    ColumnSortListener( ColumnTable table )
    {
        this.table = table;
    }



    /**
     * Clicks cycle through states. A new column sorts ascending (shown with SWT.DOWN), a second
     * click sorts descending (SWT.UP), and a third click removes sorting, unless the table is
     * always sorted, when it sorts ascending again.
     */
    public final void handleEvent( Event event )
    {
        Table t = table.getTable();
        if ( event.widget != t.getSortColumn() )
        {
            t.setSortColumn( (TableColumn) event.widget );
            t.setSortDirection( SWT.DOWN );
            
            // The column index is found by identity. If no column matches, sortColumn keeps its
            // old value.
            for ( int col = 0; col < t.getColumnCount(); col++ )
            {
                if ( t.getColumn( col ) == event.widget )
                {
                    table.sortColumn = col;
                    table.sortAscending = true;
                    break;
                }
            }
        }
        else
        {
            table.sortAscending = !table.sortAscending;
            if ( table.sortAscending && table.alwaysSorted )
            {
                t.setSortDirection( SWT.DOWN );
            }
            else if ( table.sortAscending )
            {
                table.sortColumn = ColumnTable.NO_SORTING;
                t.setSortColumn( null );
            }
            else
            {
                t.setSortDirection( SWT.UP );
            }
        }
        table.refresh();
    }
}
