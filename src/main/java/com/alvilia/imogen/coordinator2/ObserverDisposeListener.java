package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.slave.AddressBlacklist;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ObserverDisposeListener implements DisposeListener {
    private HostTable table;
    private final AddressBlacklist manager;
    
    ObserverDisposeListener(HostTable table, AddressBlacklist manager) {
        this.table = table;
        this.manager = manager;
    }
    
    /**
     * Unregisters the table from the blacklist singleton when its widget is disposed, so later
     * changes no longer reach the disposed table.
     */
    public final void widgetDisposed(DisposeEvent event) {
        this.manager.deleteObserver(this.table);
    }
}
