package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.slave.AddressBlacklist;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.ui.SortableTableView;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.widgets.Composite;

public final class HostTable extends SortableTableView implements Observer {
    /**
     * Registers as a blacklist observer and unregisters when the table is disposed. The blacklist
     * is also the table's model.
     */
    public HostTable(Composite composite, int style) {
        super(composite, style);
        AddressBlacklist blacklist = AddressBlacklist.getInstance();
        blacklist.addObserver(this);
        getTable()
                .addDisposeListener(new ObserverDisposeListener(this, blacklist));
        this.setInput(blacklist);
    }
    
    public final void update(Observable observable, Object arg) {
        // Observer callbacks may arrive off the UI thread. syncExec blocks the notifier until the
        // refresh has run on the UI thread.
        this.display.syncExec(new UpdateRunnable(this));
    }
    
    @Override
    protected final ColumnSpec[] createColumns() {
        return new ColumnSpec[] { new HostNameColumn(this, "Host Name", 180),
                new HostAddressColumn(this, "Host Address", 180) };
    }
    
    // Entries that cannot be resolved are kept as null.
    private static InetAddress[] resolveAddresses() {
        AddressBlacklist manager = AddressBlacklist.getInstance();
        String[] addresses = manager.getAddresses();
        
        InetAddress[] hosts = new InetAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            try {
                hosts[i] = InetAddress.getByName(addresses[i]);
            } catch (UnknownHostException e) {
                hosts[i] = null;
            }
        }
        return hosts;
    }
    
    @Override
    protected final Object[] loadItems() {
        return resolveAddresses();
    }
}
