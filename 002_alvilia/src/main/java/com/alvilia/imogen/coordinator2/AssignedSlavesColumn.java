package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.ClientConnection;
import com.alvilia.imogen.ui.ColumnSpec;

final class AssignedSlavesColumn extends ColumnSpec {
    AssignedSlavesColumn(SlaveDetailTable table, String name, int width) {
        super(name, 140);
    }
    
    @Override
    public final String getText(Object o) {
        ClientConnection client = (ClientConnection) o;
        // Slave count rendered as decimal text, so 3 becomes "3".
        return new StringBuilder().append(client.getSlaveCount()).toString();
    }
}
