package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.utils.LogEntry;

import java.util.Date;

import org.eclipse.swt.SWT;

final class TimeColumn extends ColumnSpec {
    
    TimeColumn(LogTable table, String title, int width) {
        super(title, 120);
    }
    
    @Override
    public final int getStyle() {
        // Left-aligns the timestamp.
        return SWT.LEFT;
    }
    
    @Override
    public final Comparable getSortKey(Object o) {
        LogEntry entry = (LogEntry) o;
        return Long.valueOf(entry.getTime());
    }
    
    @Override
    public final String getText(Object o) {
        LogEntry entry = (LogEntry) o;
        return LogTable.dateFormat.format(new Date(entry.getTime()));
    }
}
