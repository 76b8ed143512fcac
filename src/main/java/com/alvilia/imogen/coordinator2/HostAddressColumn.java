package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.ui.ColumnSpec;

import java.net.InetAddress;

final class HostAddressColumn extends ColumnSpec {
    
    HostAddressColumn(HostTable table, String name, int width) {
        super(name, 180);
    }
    
    @Override
    public final String getText(Object o) {
        InetAddress address = (InetAddress) o;
        
        // Null marks a blacklist entry that HostTable could not resolve; such a row shows "?".
        if (address == null) {
            return "?";
        }
        else {
            return address.getHostAddress();
        }
    }
}
