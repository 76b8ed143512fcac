package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnSpec;

/**
 * Used as the OS column of SlaveDetailTable; the text is the client's OS string.
 */
final class TeamColumn extends ColumnSpec {
    TeamColumn(SlaveDetailTable table, String name, int width) {
        super(name, 60);
    }
    
    @Override
    public final String getText(Object o) {
        Slave2 client = (Slave2) o;
        return client.getOs();
    }
}
