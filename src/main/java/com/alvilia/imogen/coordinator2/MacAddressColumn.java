package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Slave2;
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
        Slave2 client = (Slave2) o;
        return client.getMac();
    }
}
