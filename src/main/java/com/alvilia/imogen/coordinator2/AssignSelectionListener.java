package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.io.nexus.NioNexus;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AssignSelectionListener extends SelectionAdapter {
    private final List targets;
    private final Slave2 host;
    
    AssignSelectionListener(AssignMenuContributor contributor, List targets,
            Slave2 host) {
        this.targets = targets;
        this.host = host;
    }
    
    /**
     * Posts one RefreshTask per selected slave to NioNexus instead of calling setSlave here.
     * Targets must all be Clients.
     */
    public final void widgetSelected(SelectionEvent event) {
        Iterator<Client> iterator = this.targets.iterator();
        
        while (iterator.hasNext()) {
            Client slave = iterator.next();
            NioNexus.getInstance().post(new RefreshTask(this, slave, this.host));
        }
    }
}
