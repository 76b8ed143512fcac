package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnSpec;

/**
 * Version column of SlaveDetailTable, showing the version string the client reports.
 */
final class VersionColumn extends ColumnSpec {
    VersionColumn(SlaveDetailTable table, String name, int width) {
        super(name, 60);
    }
    
    @Override
    public final String getText(Object o) {
        Slave2 client = (Slave2) o;
        return client.getVersion();
    }
}
