package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.ui.ColumnSpec;

import java.net.InetAddress;

final class HostNameColumn extends ColumnSpec {
    
    HostNameColumn(HostTable table, String title, int width) {
        super(title, 180);
    }
    
    @Override
    public final String getText(Object o) {
        InetAddress address = (InetAddress) o;
        
        // Unresolved entries arrive as null and show "?". Otherwise getHostName may do a reverse
        // lookup.
        if (address == null) {
            return "?";
        }
        else {
            return address.getHostName();
        }
    }
}
