package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnSpec;

final class RequiredToolsColumn extends ColumnSpec {
    RequiredToolsColumn(SlaveDetailTable table, String name, int width) {
        super(name, 300);
    }
    
    @Override
    public final String getText(Object o) {
        Slave2 client = (Slave2) o;
        // An expiring client shows the timeout warning in place of its toolsets, matching the
        // error icon in StatusIconColumn.
        if (client.isTimingOut()) {
            return "Warning: Timing Out";
        }
        return client.getTools();
    }
}
