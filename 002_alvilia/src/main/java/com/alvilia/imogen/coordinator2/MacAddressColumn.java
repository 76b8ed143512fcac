package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.ClientConnection;
import com.alvilia.imogen.ui.ColumnSpec;

/**
 * MAC Address column of SlaveDetailTable; the text is the client's MAC string.
 */
final class MacAddressColumn extends ColumnSpec {
    MacAddressColumn(SlaveDetailTable table, String colName, int width) {
        super(colName, 180);
    }
    
    @Override
    public final String getText(Object o) {
        ClientConnection client = (ClientConnection) o;
        return client.getMac();
    }
}
