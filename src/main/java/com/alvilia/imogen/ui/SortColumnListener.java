/*
 * Handles clicks on sortable column headers, then refreshes the viewer so getElements sorts again
 * with the new state.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

final class SortColumnListener implements Listener {

    private SortableTableView viewer;

    SortColumnListener(SortableTableView viewer) {
        this.viewer = viewer;
    }

    public final void handleEvent(Event event) {
        Table table = viewer.getTable();

        // Clicking a new column sorts ascending, shown as SWT.DOWN, and stores the column's index,
        // found by scanning the table's columns.
        if (event.widget != table.getSortColumn()) {
            table.setSortColumn((TableColumn) event.widget);
            table.setSortDirection(SWT.DOWN);
            for (int i = 0; i < table.getColumnCount(); i++) {
                if (table.getColumn(i) == event.widget) {
                    viewer.sortColumn = i;
                    viewer.sortAscending = true;
                    break;
                }
            }
        } else {
            // Clicking the current column again switches to descending (SWT.UP). A third click
            // clears the sort column, so sortColumn is -1 and rows keep loadItems order.
            viewer.sortAscending = !viewer.sortAscending;
            if (viewer.sortAscending) {
                viewer.sortColumn = -1;
                table.setSortColumn(null);
            } else {
                table.setSortDirection(SWT.UP);
            }
        }
        viewer.refresh();
    }
}
