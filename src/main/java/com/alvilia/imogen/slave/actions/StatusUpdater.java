/*
 * Keeps the SlavePanel summary labels in step with its slave list. update, called on each change
 * to the list, only queues this object on the panel's display thread, and run recomputes all four
 * totals from scratch over online hosts.
 */
package com.alvilia.imogen.slave.actions;

import com.alvilia.collect.AddressUtils;
import com.alvilia.collect.RunnableObserver;
import com.alvilia.imogen.slave.HostInfo;

import java.util.Iterator;
import java.util.Observable;

/**
 * Receives notification when the status of slaves changes.  The status is only
 * reported asynchronously.
 */
final class StatusUpdater implements RunnableObserver {

    
    private SlavePanel owner;
    
    StatusUpdater(SlavePanel owner) {
        this.owner = owner; 
    }

    
    /**
     * asyncExec lets notifications come from any thread; each one queues a full recount.
     */
    public final void update(Observable slaveList, Object newSlave) {
        owner.composite.getDisplay().asyncExec(this);
    }


    /* 
     * @see com.alvilia.collect.RunnableObserver.run()
     */
    public final void run() {
        // The panel may be disposed between queueing and running, so the labels are touched only
        // while the composite is alive.
        if (!owner.composite.isDisposed()) {

            int activeSlaveCount = 0;
            int totalCpuCount = 0;
            long totalSpeed = 0;
            long minCacheSize = 0;
            Iterator slaves = owner.slaveList.iterator();
            while (slaves.hasNext()) {
                HostInfo nextSlave = (HostInfo) slaves.next();
                if (nextSlave.isOnline()) {
                    activeSlaveCount++;
                    totalCpuCount += nextSlave.getCpus();
                    // Speed is weighted by CPU count: a host with 4 CPUs at speed 2000 adds 8000.
                    // minCacheSize holds the sum of the online hosts' caches.
                    totalSpeed += nextSlave.getCpuSpeed() * nextSlave.getCpus();
                    minCacheSize += nextSlave.getCache();
                }
            }

            // The count covers online hosts only, matching the totals.
            owner.hostLabel.setText("Active Slaves: " + activeSlaveCount);
            owner.versionLabel.setText("Total CPUs: " + totalCpuCount);
            owner.uptimeLabel.setText(
                    "Total Speed: " + AddressUtils.formatSpeed(totalSpeed));
            owner.statusLabel.setText("Total Cache: "
                    + AddressUtils.formatSize(minCacheSize));
        }
    }
}
