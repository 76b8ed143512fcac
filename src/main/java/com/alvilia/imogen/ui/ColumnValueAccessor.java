/*
 * Cell modifier that ColumnTable installs when some column has an editor; it maps a column
 * property back to its ColumnDefinition and forwards reads and writes to that column.
 */
package com.alvilia.imogen.ui;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

final class ColumnValueAccessor implements ICellModifier
{
    private ColumnTable table;

    ColumnValueAccessor( ColumnTable table )
    {
        this.table = table;
    }



    /**
     * A column can be edited when the table installed an editor for it.
     */
    public final boolean canModify( Object element, String columnId )
    {
        // Cutting the four-character prefix leaves the index, so "col.12" gives 12. The editor
        // array is non-null here because this accessor is only installed when editing is on.
        int index = Integer.parseInt( columnId.substring( 4 ) );
        return table.getCellEditors()[index] != null;
    }

    public final Object getValue( Object element, String columnId )
    {
        ColumnDefinition col = findColumn( columnId );
        // The editor starts from the column's sort value, which by default is its text.
        return col.getSortValue( element );
    }
    
    public final void modify( Object elem, String colId, Object value )
    {
        TableItem item = (TableItem) elem;
        Object data = item.getData();
        findColumn( colId ).setValue( data, value );
    }

    private ColumnDefinition findColumn( String colId )
    {
        // Column ids have the form "col.<index>"
        int index = Integer.parseInt( colId.substring( 4 ) );
        return table.columns[index];
    }
}
