package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnSpec;

/**
 * Address column of SlaveTable, showing the slave's address string.
 */
final class AddressColumn extends ColumnSpec {
    
    AddressColumn(SlaveTable table, String title, int width) {
        super(title, 180);
    }
    
    @Override
    public final String getText(Object o) {
        Client slave = (Client) o;
        return slave.getPeer().getAddressText();
    }
}
