package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.utils.LogEntry;

import org.eclipse.swt.SWT;

final class MessageColumn extends ColumnSpec {
    
    MessageColumn(LogTable table, String title, int width, boolean sortable) {
        super(title, 500, false);
    }
    
    @Override
    public final boolean isSortable() {
        return false;
    }
    
    @Override
    public final int getStyle() {
        // Left-aligns the message text.
        return SWT.LEFT;
    }
    
    @Override
    public final String getText(Object o) {
        LogEntry entry = (LogEntry) o;
        return entry.getBody();
    }
}
