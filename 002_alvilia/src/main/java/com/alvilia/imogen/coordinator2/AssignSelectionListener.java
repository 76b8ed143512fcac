package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.ClientConnection;
import com.alvilia.imogen.coordinator.SlaveConnection;
import com.alvilia.imogen.io.nexus.NioNexus;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class AssignSelectionListener extends SelectionAdapter {
    private final List targets;
    private final ClientConnection host;
    
    AssignSelectionListener(AssignMenuContributor contributor, List targets,
            ClientConnection host) {
        this.targets = targets;
        this.host = host;
    }
    
    /**
     * Posts one RefreshTask per selected slave to NioNexus instead of calling setClient here.
     * Targets must all be SlaveConnections.
     */
    public final void widgetSelected(SelectionEvent event) {
        Iterator<SlaveConnection> iterator = this.targets.iterator();
        
        while (iterator.hasNext()) {
            SlaveConnection slave = (SlaveConnection) iterator.next();
            NioNexus.getInstance().post(new RefreshTask(this, slave, this.host));
        }
    }
}
