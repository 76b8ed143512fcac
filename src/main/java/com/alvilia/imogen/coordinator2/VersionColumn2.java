package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnSpec;

/**
 * Version column of SlaveTable, showing the version string the slave reports.
 */
final class VersionColumn2 extends ColumnSpec {
    VersionColumn2(SlaveTable table, String name, int width) {
        super(name, width);
    }
    
    @Override
    public final String getText(Object o) {
        Client slave = (Client) o;
        return slave.getVersion();
    }
}
