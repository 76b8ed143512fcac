package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Client;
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
        Client slave = (Client) o;
        return slave.getOs();
    }
}
