/*
 * On disposal, writes the view's sort state to its config file through StringList, column index
 * first and ascending flag second, the order SortableTableView reads back; write errors are only
 * printed.
 */
package com.alvilia.imogen.ui;

import java.io.IOException;

import com.alvilia.collect.StringList;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class TableSettingsSaver implements DisposeListener {

    private SortableTableView viewer;

    TableSettingsSaver(SortableTableView viewer) {
        this.viewer = viewer;
    }

    public final void widgetDisposed(DisposeEvent event) {
        StringList out = new StringList();
        out.add(Integer.toString(viewer.sortColumn));
        out.add(Boolean.toString(viewer.sortAscending));
        try {
            out.save(viewer.getConfigFile().getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
