/*
 * Holds the build's workers. The constructor starts the requested number of LocalWorkers on a
 * loopback Host, SlaveListener adds remote workers through addWorker, and listeners hear of each
 * addition, removal and update. The copy-on-write workers list is also the lock and wait monitor
 * for addWorker, stopWorkers and shutdown. The volatile stopping flag, once set by shutdown, makes
 * addWorker stop new workers and ends the wait in stopWorkers.
 */
package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.ImogenProperties;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.system.NetworkUtils;
import com.alvilia.imogen.utils.Platform;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WorkerPool
{
    private static final Worker[] NO_WORKERS;
    private BuildSession builder;
    private List workers;
    private volatile boolean stopping;
    private int workerCount;
    private Host localInfo;
    private List listeners;

    static {
        NO_WORKERS = new Worker[0];
    }

    public WorkerPool(final BuildSession builder, final int workerCount) {
        super();
        this.builder = builder;
        this.workers = new CopyOnWriteArrayList();
        this.stopping = false;
        this.workerCount = workerCount;
        this.listeners = new CopyOnWriteArrayList();
        // The local host is registered as local and not dedicated, with this program's version;
        // all local workers share it.
        this.localInfo = HostRegistry.getInstance().register(NetworkUtils.getLoopbackAddress(), Platform.getPlatformName(), ImogenProperties.VERSION, true, false);
        for (int i = 0; i < workerCount; ++i) {
            final LocalWorker worker = new LocalWorker(this, this.localInfo, "Local Worker " + (i + 1), i);
            this.workers.add(worker);
            worker.startThread();
        }
    }

    final void addWorker(final Worker worker) {
        final boolean added;
        synchronized (this.workers) {
            // Testing the flag and adding under the same lock means each worker either lands in
            // shutdown's snapshot or is stopped here. Listeners are called outside the lock.
            added = !this.stopping;
            if (added) {
                this.workers.add(worker);
            }
        }
        if (added) {
            for (final WorkerListener listener : (List<WorkerListener>)this.listeners) {
                listener.workerAdded(worker);
            }
        }
        else {
            worker.stop();
        }
    }

    /**
     * Listeners are told even if the worker was not in the list.
     */
    public final void removeWorker(final Worker worker) {
        this.workers.remove(worker);
        for (final WorkerListener listener : (List<WorkerListener>)this.listeners) {
            listener.workerRemoved(worker);
        }
    }

    public final void notifyWorkerUpdated(final Worker worker) {
        for (final WorkerListener listener : (List<WorkerListener>)this.listeners) {
            listener.workerUpdated(worker);
        }
    }

    /**
     * Polls every 200 ms until every worker is idle or shutdown begins. The wait releases the
     * list's lock meanwhile, so workers can still be added. Interrupts are printed and waiting
     * goes on; each worker is then reset.
     */
    public final synchronized void stopWorkers() {
        synchronized (this.workers) {
            while (!this.allWorkersFinished() && !this.stopping) {
                try {
                    this.workers.wait(200L);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            final Iterator iterator = this.workers.iterator();
            while (iterator.hasNext()) {
                final Worker worker = (Worker)iterator.next();
                worker.reset();
            }
        }
    }

    private boolean allWorkersFinished() {
        synchronized (this.workers) {
            final Iterator iterator = this.workers.iterator();
            while (iterator.hasNext()) {
                final Worker worker = (Worker)iterator.next();
                if (!worker.isIdle()) {
                    return false;
                }
            }
            return true;
        }
    }

    public final int getWorkerCount() {
        return this.workerCount;
    }

    /**
     * Sets stopping first, then stops a snapshot of the workers. workerCount drops by one for each
     * LocalWorker stopped, so a pool with 4 local and 2 remote workers ends at 0.
     */
    public final void shutdown() {
        this.stopping = true;
        Worker[] currentWorkers;
        synchronized (this.workers) {
            currentWorkers = new Worker[this.workers.size()];
            this.workers.toArray(currentWorkers);
        }
        final Worker[] array = currentWorkers;
        final int length = currentWorkers.length;
        int i = 0;
        while (i < length) {
            final Worker worker = array[i];
            if (worker != null) {
                worker.stop();
                if (worker instanceof LocalWorker) {
                    --this.workerCount;
                }
            }
            ++i;
        }
    }

    public final Collection getWorkers() {
        return this.workers;
    }

    public final Workspace getWorkspace() {
        return this.builder.getProject();
    }

    public final BuildSession getBuilder() {
        return this.builder;
    }

    /**
     * The empty array only gives the type; toArray allocates one of the right size.
     */
    public final Worker[] getWorkerArray() {
        return (Worker[])this.workers.toArray(WorkerPool.NO_WORKERS);
    }

    public final void addListener(final WorkerListener listener) {
        this.listeners.add(listener);
    }

    public final void removeListener(final WorkerListener listener) {
        this.listeners.remove(listener);
    }

    public final void setToolSets(final Set tools) {
        this.localInfo.setTools(tools);
    }

    /**
     * Returns 0 for an address with no registered Host.
     */
    public static int getSlaveCount(final InetAddress address) {
        final Host collector = HostRegistry.getInstance().find(address);
        if (collector == null) {
            return 0;
        }
        return collector.getWorkerCount();
    }
}
