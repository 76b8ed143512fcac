package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Connection;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class KickSelectionListener extends SelectionAdapter {
    private final List targets;
    
    KickSelectionListener(KickMenuContributor contributor, java.util.List targets) {
        this.targets = targets;
    }
    
    /**
     * Kicks every selected peer. Unlike "Kick and Blacklist", this leaves the blacklist unchanged.
     */
    public final void widgetSelected(SelectionEvent e) {
        Iterator<Connection> it = this.targets.iterator();
        
        while (it.hasNext()) {
            Connection peer = it.next();
            peer.close();
        }
    }
}
