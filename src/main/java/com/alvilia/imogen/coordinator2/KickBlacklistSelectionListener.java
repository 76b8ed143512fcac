package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Connection;
import com.alvilia.imogen.slave.AddressBlacklist;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class KickBlacklistSelectionListener extends SelectionAdapter {
    private final List targets;
    
    KickBlacklistSelectionListener(KickMenuContributor contributor, List targets) {
        this.targets = targets;
    }
    
    public final void widgetSelected(SelectionEvent e) {
        AddressBlacklist addressBlacklist = AddressBlacklist.getInstance();
        Iterator<Connection> iterator = this.targets.iterator();
        
        while (iterator.hasNext()) {
            Connection peer = iterator.next();
            // Each address is blacklisted as its numeric host address string before that peer is
            // kicked.
            addressBlacklist.addAddress(peer.getPeer().getAddress().getHostAddress());
            peer.close();
        }
        
        // Saved once after the loop, so all targets go out in one write.
        addressBlacklist.saveAddresses();
    }
}
