package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.slave.AddressBlacklist;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AllowSelectionListener extends SelectionAdapter {
    private final java.util.List addresses;
    
    AllowSelectionListener(AllowMenuContributor contributor, java.util.List addresses) {
        this.addresses = addresses;
    }
    
    /**
     * Removes every selected address from the blacklist, then saves once after the loop, so one
     * click writes the list a single time.
     */
    public final void widgetSelected(SelectionEvent event) {
        Iterator<InetAddress> it = this.addresses.iterator();
        
        while (it.hasNext()) {
            InetAddress address = it.next();
            AddressBlacklist.getInstance().removeAddress(address.getHostAddress());
        }
    
        AddressBlacklist.getInstance().saveAddresses();
    }
}
