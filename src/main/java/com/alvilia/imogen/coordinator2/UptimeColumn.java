package com.alvilia.imogen.coordinator2;

import com.alvilia.util.Formats;
import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnSpec;

final class UptimeColumn extends ColumnSpec {
    UptimeColumn(SlaveDetailTable table, String name, int width) {
        super(name, 60);
    }
    
    /**
     * Sorts on the raw uptime value rather than the formatted string shown in the cell.
     */
    @Override
    public final Comparable getSortKey(Object o) {
        Slave2 client = (Slave2) o;
        return client.getUptime();
    }
    
    @Override
    public final String getText(Object o) {
        Slave2 client = (Slave2) o;
        return Formats.shortDuration(client.getUptime());
    }
}
