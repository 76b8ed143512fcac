package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.ClientConnection;
import com.alvilia.imogen.ui.ColumnSpec;

final class RequiredToolsColumn extends ColumnSpec {
    RequiredToolsColumn(SlaveDetailTable table, String name, int width) {
        super(name, 300);
    }
    
    @Override
    public final String getText(Object o) {
        ClientConnection client = (ClientConnection) o;
        // An expiring client shows the timeout warning in place of its toolsets, matching the
        // error icon in StatusIconColumn.
        if (client.isExpired()) {
            return "Warning: Timing Out";
        }
        return client.getToolsets();
    }
}
