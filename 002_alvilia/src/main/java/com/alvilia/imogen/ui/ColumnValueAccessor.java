/*
 * Routes cell reads and writes for a SortableTableView to the ColumnSpec named by the property
 * string. Reads return that column's sort key, and writes pass the TableItem's data to setValue.
 */
package com.alvilia.imogen.ui;

import org.a.a.a.bq;
import org.eclipse.swt.widgets.TableItem;

final class ColumnValueAccessor implements bq {

    private SortableTableView viewer;

    ColumnValueAccessor(SortableTableView viewer) {
        this.viewer = viewer;
    }

    public final Object a(Object element, String property) {
        ColumnSpec column = columnFor(property);
        return column.getSortKey(element);
    }

    public final void a(Object element, String property, Object value) {
        Object delegate = ((TableItem) element).getData();
        ColumnSpec column = columnFor(property);
        column.setValue(delegate, value);
    }

    private ColumnSpec columnFor(String property) {
        // Drops a four-character prefix, so "col.3" gives index 3; a shorter or non-numeric string
        // throws.
        int columnIndex = Integer.parseInt(property.substring(4));
        return viewer.columns[columnIndex];
    }
}
