package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.ui.ObservableTableView;
import com.alvilia.imogen.utils.RecentEventList;

import java.text.SimpleDateFormat;

import org.eclipse.swt.widgets.Composite;

public final class LogTable extends ObservableTableView {
    /**
     * Formats like "Mon 14:05.09": weekday, hour and minute, then seconds after a dot. The weekday
     * name follows the default locale. TimeColumn shares this single instance.
     */
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE HH:mm.ss");
    
    public LogTable(RecentEventList recentEventList, Composite composite, int style) {
        super(composite, recentEventList, 0);
    }

    @Override
    protected final ColumnSpec[] createColumns() {
        return new ColumnSpec[] {
                new TimeColumn(this, "Time", 120),
                new SourceColumn(this, "Source", 160),
                new MessageColumn(this, "Message", 500,
                        false) };
    }
}
