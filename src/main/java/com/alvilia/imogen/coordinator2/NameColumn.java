package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnSpec;

/**
 * Address column of SlaveDetailTable, showing the name the client reports.
 */
final class NameColumn extends ColumnSpec {
    NameColumn(SlaveDetailTable table, String name, int width) {
        super(name, 180);
    }
    
    @Override
    public final String getText(Object o) {
        Slave2 client = (Slave2) o;
        return client.describe();
    }
}
