package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.coordinator.Client;

/**
 * Posted through NioNexus by AssignSelectionListener; when run, hands the slave to the chosen
 * client.
 */
final class RefreshTask implements Runnable {
    private final Client slave;
    private final Slave2 host;
    
    RefreshTask(AssignSelectionListener listener, Client slave, Slave2 host) {
        this.slave = slave;
        this.host = host;
    }
    
    public final void run() {
        this.slave.setSlave(this.host);
    }
}
