package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.SlaveConnection;
import com.alvilia.imogen.ui.ColumnSpec;

/**
 * OS column of SlaveTable, showing the OS string the slave reports.
 */
final class OsColumn extends ColumnSpec {
    
    OsColumn(SlaveTable table, String title, int width) {
        super(title, 60);
    }
    
    @Override
    public final String getText(Object o) {
        SlaveConnection slave = (SlaveConnection) o;
        return slave.getOs();
    }
}
