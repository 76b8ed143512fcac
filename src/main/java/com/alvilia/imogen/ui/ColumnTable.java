/*
 * A JFace table viewer that acts as its own content provider, label provider and row comparator,
 * driven by an array of ColumnDefinition objects that subclasses create. The constructor builds
 * one SWT column per definition, wires sort listeners and optional cell editors, and restores the
 * last sort column and direction from a per-class settings file; TableSettingsSaver writes them
 * back when the table is disposed. On each refresh getElements asks the subclass for rows through
 * getItems and sorts them with compare, while ColumnSortListener changes the package-visible sort
 * fields and refreshes.
 */
package com.alvilia.imogen.ui;

import com.alvilia.imogen.utils.Platform;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;

public abstract class ColumnTable
    extends
        TableViewer
    implements
        Comparator,
        IStructuredContentProvider,
        ITableLabelProvider
{
    private static final Object[] EMPTY_ITEMS = new Object[0];
    /** Column to sort on, or {@link #NO_SORTING} */
    int sortColumn;
    /** Sort ascending, or descending */
    boolean sortAscending;
    /** When set, header clicks never remove the sorting, see {@link #setAlwaysSorted} */
    boolean alwaysSorted;
    ColumnDefinition[] columns;
    protected Display display;
    /** Listener for sorting columns */
    private Listener sortListener;
    /** Cell-editors for each column, in order */
    private CellEditor[] editors;



    public ColumnTable( Composite parent, int style )
    {
        super( parent, style );
        this.display = parent.getDisplay();
        // createColumns runs here, before the subclass constructor body and field initializers, so
        // overrides must not rely on subclass fields being set.
        this.columns = createColumns();
        setContentProvider( (IContentProvider) this );
        setLabelProvider( (IBaseLabelProvider) this );

        // Load data
        try
        {
            XmlLineList data = new XmlLineList( configFile() );
            // The saved index is clamped to the last column, so a file written when the table had
            // more columns still loads: with 3 columns a saved 5 becomes 2, while a saved -1 stays
            // NO_SORTING.
            this.sortColumn = Math.min(
                columns.length - 1,
                Integer.parseInt( data.takeFirst() ) );
            this.sortAscending = Boolean.parseBoolean( data.takeFirst() );
        }
        catch ( Exception e )
        {
            // A missing, short or unreadable settings file lands here and starts the table
            // unsorted and ascending.
            this.sortColumn = NO_SORTING;
            this.sortAscending = true;
        }

        // Create table columns, listeners and editors
        sortListener = new ColumnSortListener( this );
        editors = new CellEditor[columns.length];
        String[] columnProperties = new String[columns.length];
        getTable().setHeaderVisible( true );
        boolean customEditing = false;
        for ( int col = 0; col < columns.length; col++ )
        {
            ColumnDefinition column = columns[col];
            TableColumn tc = new TableColumn( getTable(), 1
                + column.getStyle() );
            tc.setResizable( true );
            tc.setText( column.getTitle() );
            tc.setWidth( column.getWidth() );
            if ( column.isSortable() )
            {
                tc.addListener( SWT.Selection, sortListener );
            }

            CellEditor editor = column.createEditor( getTable() );
            editors[col] = editor;
            // ColumnValueAccessor gets the column index back by cutting the four-character prefix
            // off this property.
            columnProperties[col] = "col." + col;
            if ( editor != null )
            {
                customEditing = true;
            }
        }
        // Editing is switched on only if at least one column returned an editor; otherwise no cell
        // modifier is installed and the editor array is dropped.
        if ( customEditing )
        {
            setCellEditors( editors );
            setCellModifier( new ColumnValueAccessor( this ) );
            setColumnProperties( columnProperties );
        }
        else
        {
            editors = null;
        }

        // Set current sort column and direction, if any.
        if ( isSorted() )
        {
            // The header indicator is set only for a column that is still sortable; otherwise the
            // saved sort is dropped. DOWN marks ascending, matching ColumnSortListener.
            if ( columns[sortColumn].isSortable() )
            {
                getTable().setSortColumn( getTable().getColumn( sortColumn ) );
                getTable().setSortDirection(
                    sortAscending ? SWT.DOWN : SWT.UP );
            }
            else
            {
                sortColumn = NO_SORTING;
            }
        }
        else
        {
            sortColumn = NO_SORTING;
        }

        getTable().addDisposeListener( new TableSettingsSaver( this ) );
    }



    /**
     * One file per concrete subclass, named from its canonical class name inside the platform
     * config directory; every instance of the same subclass reads and writes the same file.
     */
    File configFile()
    {
        return new File( Platform.getPlatformInfo().getConfigDir(),
            getClass().getCanonicalName() + ".cfg" );
    }

    protected abstract Object[] getItems();

    protected abstract ColumnDefinition[] createColumns();



    public final String getColumnText( Object obj, int col )
    {
        return columns[col].getText( obj );
    }

    public final Image getColumnImage( Object obj, int col )
    {
        return columns[col].getImage( obj );
    }

    public final void dispose()
    {
        // Deliberately does nothing
    }

    public final void inputChanged( Viewer viewer, Object oldInput, Object newInput )
    {
        // Deliberately does nothing
    }

    public final void addListener( ILabelProviderListener list )
    {
        // Deliberately does nothing
    }

    public final void removeListener( ILabelProviderListener list )
    {
        // Deliberately does nothing
    }

    public final boolean isLabelProperty( Object element, String property )
    {
        return false;
    }

    /**
     * The viewer calls this on each refresh. The input object is ignored and rows always come from
     * getItems, so a refresh is what picks up new data or a new sort order.
     */
    public final Object[] getElements( Object inputElement )
    {
        Object[] items = getItems();
        if ( items == null )
        {
            return EMPTY_ITEMS;
        }
        else
        {
            if ( isSorted() )
                Arrays.sort( items, this );
            return items;
        }
    }


    /**
     * With alwaysSorted, clicking the sorted column only switches between ascending and
     * descending, so the rows never go back to unsorted.
     */
    public final void setAlwaysSorted( boolean alwaysSorted )
    {
        this.alwaysSorted = alwaysSorted;
    }

    private boolean isSorted()
    {
        return sortColumn != NO_SORTING;
    }

    /**
     * Compares rows by the sort column's sort values. When the first value is null the pair is
     * swapped and the direction flipped, so nulls sort last when ascending and first when
     * descending: ascending with o1 null and o2 "a" swaps to ("a", null), gives -1, and the
     * flipped direction returns 1, putting the null row after. Two nulls compare equal.
     */
    public int compare( Object o1, Object o2 )
    {
        Comparable c1 = columns[sortColumn].getSortValue( o1 );
        Comparable c2 = columns[sortColumn].getSortValue( o2 );
        boolean ascending = sortAscending;
        if ( c1 == null )
        {
            Comparable temp = c1;
            c1 = c2;
            c2 = temp;
            ascending = !ascending;
        }

        int result = 0;
        if ( c1 == null )
            result = 0;
        else if ( c2 == null )
            result = -1;
        else
            result = c1.compareTo( c2 );

        return ascending ? result : -result;
    }



    /**
     * The sort column is saved to the settings file as a number and read back by the constructor,
     * so the value must stay -1.
     */
    static final int NO_SORTING = -1;
}
