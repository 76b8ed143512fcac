package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnSpec;

final class AssignedSlavesColumn extends ColumnSpec {
    AssignedSlavesColumn(SlaveDetailTable table, String name, int width) {
        super(name, 140);
    }
    
    @Override
    public final String getText(Object o) {
        Slave2 client = (Slave2) o;
        // Slave count rendered as decimal text, so 3 becomes "3".
        return new StringBuilder().append(client.getClientCount()).toString();
    }
}
