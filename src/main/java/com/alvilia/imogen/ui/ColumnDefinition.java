/*
 * Describes one column of a ColumnTable: its header title, starting width, whether it sorts, and
 * how a row object becomes text, an image and a sort key. Only getText is required; the defaults
 * give no image, sorting by text, centred cells and no editor.
 */
package com.alvilia.imogen.ui;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;

public abstract class ColumnDefinition
{
    private String title;
    private int width;
    private boolean sortable;



    public ColumnDefinition( String title, int width )
    {
        this( title, width, true );
    }

    public ColumnDefinition( String title, int width, boolean sortable )
    {
        this.title = title;
        this.width = width;
        this.sortable = sortable;
    }

    public abstract String getText( Object element );

    public final String getTitle()
    {
        return title;
    }

    public final int getWidth()
    {
        return width;
    }

    public Image getImage( Object element )
    {
        return null;
    }

    public Comparable getSortValue( Object element )
    {
        return getText( element );
    }

    public boolean isSortable()
    {
        return sortable;
    }

    public int getStyle()
    {
        return SWT.CENTER;
    }

    public CellEditor createEditor( Table table )
    {
        return null;
    }

    /**
     * ColumnValueAccessor calls this only for columns that supplied an editor, so any column that
     * overrides createEditor must override this too.
     */
    public void setValue( Object elem, Object value )
    {
        throw new UnsupportedOperationException();
    }
}
