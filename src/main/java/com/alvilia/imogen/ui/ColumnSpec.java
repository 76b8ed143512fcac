/*
 * Describes one table column for SortableTableView: header title, width, whether header clicks
 * sort by it, and per-element text, image, sort key and optional cell editor. Only getText is
 * required. By default there is no image, sorting uses the text, columns are centered and
 * sortable, no editor is made and setValue refuses edits.
 */
package com.alvilia.imogen.ui;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;

public abstract class ColumnSpec {

    private String title;
    private int width;
    private boolean sortable;

    public ColumnSpec(String title, int width) {
        this(title, width, true);
    }

    public ColumnSpec(String title, int width, boolean sortable) {
        this.title = title;
        this.width = width;
        this.sortable = sortable;
    }

    public abstract String getText(Object element);

    public final String getTitle() {
        return title;
    }

    public final int getWidth() {
        return width;
    }

    public Image getImage(Object element) {
        return null;
    }

    public Comparable getSortKey(Object element) {
        return getText(element);
    }

    public boolean isSortable() {
        return sortable;
    }

    public int getStyle() {
        return SWT.CENTER;
    }

    public CellEditor createEditor(Table table) {
        return null;
    }

    public void setValue(Object element, Object value) {
        throw new UnsupportedOperationException();
    }
}
