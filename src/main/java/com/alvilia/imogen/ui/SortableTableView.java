/*
 * A TableViewer that serves as its own content provider, label provider and comparator, with
 * columns described by the ColumnSpec array from createColumns. The constructor restores the last
 * sort column and direction from a per-class config file and creates one TableColumn per spec. It
 * turns on cell editing only if some spec supplies an editor, and registers TableSettingsSaver to
 * write the sort state back on disposal. getElements takes the array from loadItems and sorts it
 * with compare while a sort column is set; SortColumnListener changes that state on header clicks
 * and refreshes.
 */
package com.alvilia.imogen.ui;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.utils.Platform;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public abstract class SortableTableView extends org.eclipse.jface.viewers.TableViewer implements Comparator, IStructuredContentProvider, ITableLabelProvider {

    /**
     * Returned instead of null when loadItems has nothing; one shared instance is enough because a
     * zero-length array cannot change.
     */
    private static final Object[] EMPTY_ITEMS = new Object[0];

    protected Display display;
    /**
     * Filled once by createColumns; an index here equals the table column index and the N in the
     * "col.N" property names.
     */
    ColumnSpec[] columns;
    /**
     * -1 means unsorted, otherwise an index into columns; read by compare and isSorted, written by
     * SortColumnListener and saved on disposal.
     */
    int sortColumn;
    boolean sortAscending;
    private Listener headerListener;
    private CellEditor[] cellEditors;

    public SortableTableView(Composite parent, int style) {
        super(parent, style);
        display = parent.getDisplay();

        // Runs before any subclass constructor body, so createColumns cannot use fields a subclass
        // sets in its own constructor.
        columns = createColumns();
        setContentProvider((IContentProvider) this);
        setLabelProvider((IBaseLabelProvider) this);

        // Any exception while reading or parsing the config, for example a first line that is not
        // a number, resets to unsorted and ascending.
        try {
            final XmlLineList config = new XmlLineList(getConfigFile());
            sortColumn = Integer.parseInt(config.takeFirst());
            sortAscending = Boolean.parseBoolean(config.takeFirst());
        } catch (Exception e) {
            sortColumn = -1;
            sortAscending = true;
        }
        headerListener = new SortColumnListener(this);
        cellEditors = new CellEditor[columns.length];
        String[] columnNames = new String[columns.length];
        getTable().setHeaderVisible(true);

        boolean hasEditor = false;
        for (int i = 0; i < columns.length; i++) {
            final ColumnSpec columnSpec = columns[i];
            final TableColumn column = new TableColumn(getTable(), columnSpec.getStyle() + 1);

            column.setResizable(true);
            column.setText(columnSpec.getTitle());
            column.setWidth(columnSpec.getWidth());
            // Only sortable columns get the header listener, so clicks on other headers never
            // change the sort.
            if (columnSpec.isSortable()) {
                column.addListener(SWT.Selection, headerListener);
            }
            final CellEditor cellEditor = columnSpec.createEditor(getTable());
            cellEditors[i] = cellEditor;
            // ColumnValueAccessor turns these names back into indexes by dropping the
            // four-character "col." prefix.
            columnNames[i] = "col." + i;
            hasEditor |= cellEditor != null;
        }
        // Editing is set up if at least one column returned an editor. The array then keeps null
        // entries for the other columns, which canModify reports as not editable.
        if (hasEditor) {
            setCellEditors(cellEditors);
            setCellModifier(new ColumnValueAccessor(this));
            setColumnProperties(columnNames);
        } else {
            cellEditors = null;
        }
        // A saved sort survives only if its column still exists and is sortable; for example, a
        // saved 5 with four columns becomes -1.
        if (isSorted() && sortColumn < columns.length && columns[sortColumn].isSortable()) {
            getTable().setSortColumn(getTable().getColumn(sortColumn));
            getTable().setSortDirection(sortAscending ? SWT.DOWN : SWT.UP);
        } else {
            sortColumn = -1;
        }
        getTable().addDisposeListener(new TableSettingsSaver(this));
    }

    File getConfigFile() {
        // Named after the concrete subclass, so each view class keeps its own sort state in the
        // platform config directory.
        return new File(Platform.getPlatformInfo().getConfigDir(), this.getClass().getCanonicalName() + ".cfg");
    }

    protected abstract ColumnSpec[] createColumns();

    protected abstract Object[] loadItems();

    // Cell text and images come from the column specs.
    public final String getColumnText(Object element, int columnIndex) {
        return columns[columnIndex].getText(element);
    }

    public final Image getColumnImage(Object element, int columnIndex) {
        return columns[columnIndex].getImage(element);
    }

    public final void dispose() {
    }

    /**
     * Returning false tells JFace that no property change affects labels, so property-based
     * updates do not relabel cells.
     */
    public final boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public final void addListener(ILabelProviderListener listener) {
    }

    public final void removeListener(ILabelProviderListener listener) {
    }

    // Returns the items, sorted when a sort column is set.
    public final Object[] getElements(Object inputElement) {
        final Object[] all = loadItems();
        if (all == null) {
            return EMPTY_ITEMS;
        }
        if (isSorted()) {
            // Sorts in place the array that loadItems returned; ObservableTableView hands back a
            // copy, so its model order stays as it was.
            Arrays.sort(all, this);
        }
        return all;
    }

    private boolean isSorted() {
        return sortColumn == -1 ? false : true;
    }

    public int compare(Object o1, Object o2) {
        Comparable v1 = columns[sortColumn].getSortKey(o1);
        Comparable v2 = columns[sortColumn].getSortKey(o2);
        boolean invert = sortAscending;
        // A null v1 is swapped with v2 and the sign flipped, so below only v2 can be null. Nulls
        // thus rank above every key: ascending, null against "a" returns 1 (null last); descending
        // returns -1 (null first).
        if (v1 == null) {
            invert = !invert;
            Comparable t = v1;
            v1 = v2;
            v2 = t;
        }
        int compared;
        if (v1 == null) {
            compared = 0;
        } else if (v2 == null) {
            compared = -1;
        } else {
            compared = v1.compareTo(v2);
        }

        // Ascending keeps the sign from compareTo, and descending negates it.
        return invert ? compared : -compared;
    }

    /**
     * Saves the sort state when the table is disposed: the column index first (-1 when unsorted),
     * then the ascending flag, the order the constructor reads them. (The top-level
     * ui/TableSettingsSaver does the same for ColumnTable.)
     */
    static final class TableSettingsSaver implements DisposeListener {

        private SortableTableView viewer;

        TableSettingsSaver(SortableTableView viewer) {
            this.viewer = viewer;
        }

        public final void widgetDisposed(DisposeEvent event) {
            XmlLineList out = new XmlLineList();
            out.add(Integer.toString(viewer.sortColumn));
            out.add(Boolean.toString(viewer.sortAscending));
            try {
                out.writeToFile(viewer.getConfigFile().getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects cell editing to the column specs. (The top-level ui/ColumnValueAccessor does the same
     * for ColumnTable.)
     */
    static final class ColumnValueAccessor implements ICellModifier {

        private SortableTableView viewer;

        ColumnValueAccessor(SortableTableView viewer) {
            this.viewer = viewer;
        }

        /**
         * A column can be edited when the view installed an editor for it.
         */
        public final boolean canModify(Object element, String property) {
            return viewer.getCellEditors()[Integer.parseInt(property.substring(4))] != null;
        }

        /**
         * An editor starts from the column's sort key rather than its display text.
         */
        public final Object getValue(Object element, String property) {
            ColumnSpec column = columnFor(property);
            return column.getSortKey(element);
        }

        public final void modify(Object element, String property, Object value) {
            // JFace passes the TableItem here rather than the element, so the row element is taken
            // from getData.
            Object delegate = ((TableItem) element).getData();
            ColumnSpec column = columnFor(property);
            column.setValue(delegate, value);
        }

        private ColumnSpec columnFor(String property) {
            int columnIndex = Integer.parseInt(property.substring(4));
            return viewer.columns[columnIndex];
        }
    }
}
