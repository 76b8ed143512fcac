package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.utils.LogEntry;

final class SourceColumn extends ColumnSpec {
    
    SourceColumn(LogTable table, String title, int width) {
        super(title, 160);
    }
    
    @Override
    public final String getText(Object o) {
        // Shows the log entry's title as its source.
        LogEntry entry = (LogEntry) o;
        return entry.getTitle();
    }
}
