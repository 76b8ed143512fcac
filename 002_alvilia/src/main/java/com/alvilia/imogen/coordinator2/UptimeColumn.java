package com.alvilia.imogen.coordinator2;

import com.alvilia.collect.AddressUtils;
import com.alvilia.imogen.coordinator.ClientConnection;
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
        ClientConnection client = (ClientConnection) o;
        return client.getUptime();
    }
    
    @Override
    public final String getText(Object o) {
        ClientConnection client = (ClientConnection) o;
        return AddressUtils.formatDuration(client.getUptime());
    }
}
