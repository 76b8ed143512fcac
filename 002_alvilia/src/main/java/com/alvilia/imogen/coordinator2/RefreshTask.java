package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.ClientConnection;
import com.alvilia.imogen.coordinator.SlaveConnection;

/**
 * Posted through NioNexus by AssignSelectionListener; when run, hands the slave to the chosen
 * client.
 */
final class RefreshTask implements Runnable {
    private final SlaveConnection slave;
    private final ClientConnection host;
    
    RefreshTask(AssignSelectionListener listener, SlaveConnection slave, ClientConnection host) {
        this.slave = slave;
        this.host = host;
    }
    
    public final void run() {
        this.slave.setClient(this.host);
    }
}
