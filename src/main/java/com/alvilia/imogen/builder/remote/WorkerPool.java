package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.utils.Platform;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The worker pool runs build jobs on behalf of a {@link BuildManager}.<br>
 * It maintains a list of {@link BuildInfo} objects and notifies registered
 * listeners as workers are added, changed or removed.
 */
public final class WorkerPool
{
    private static final BuildInfo[] NO_WORKERS = new BuildInfo[0];
    /**
     * The build job that requested the formation of this worker pool.
     */
    private BuildManager context;
    /**
     * The workers in this pool.
     */
    private List workers;
    /**
     * Whether the worker pool has received a stop signal. A stopped worker pool disposes
     * any workers that are subsequently added to it.
     */
    private volatile boolean stopped;
    /**
     * The number of workers the pool was started with; zero after shutdown.
     */
    private int workerCount;
    /**
     * The host entry for the local machine.
     */
    private WorkerInfo localHost;
    private List listeners;
    private HostRegistry factory;

    /**
     * Starts a new worker pool and associates it with a parent build, as identified by a
     * {@link BuildManager} object. The pool initially creates the given number of "local" workers.
     * @param context the build that owns the pool
     * @param workerCount the number of local workers to start
     */
    public WorkerPool(BuildManager context, int workerCount)
    {
        this.context = context;
        this.workers = new CopyOnWriteArrayList();
        this.stopped = false;
        this.workerCount = workerCount;
        this.listeners = new CopyOnWriteArrayList();
        HostName name = HostNameResolver.getInstance().resolve(Network.findGlobalAddress());
        this.factory = new HostRegistry();
        this.localHost = this.factory.getOrCreateHost(name, Platform.getPlatformName(), com.alvilia.imogen.BuildInfo.VERSION, true, false);
        for (int i = 0; i < workerCount; ++i)
        {
            LocalWorker worker = new LocalWorker(this, this.localHost, "Local Worker " + (i + 1), i);
            this.workers.add(worker);
            worker.startThread();
        }
    }

    final void addWorker(BuildInfo worker)
    {
        boolean added;
        synchronized (this.workers)
        {
            added = !this.stopped;
            if (added)
            {
                this.workers.add(worker);
            }
        }
        if (added)
        {
            Iterator i = this.listeners.iterator();
            while (i.hasNext())
            {
                WorkerListener listener = (WorkerListener) i.next();
                listener.onAdded(worker);
            }
            return;
        }
        worker.dispose();
    }

    public final void removeWorker(BuildInfo worker)
    {
        this.workers.remove(worker);
        Iterator i = this.listeners.iterator();
        while (i.hasNext())
        {
            WorkerListener listener = (WorkerListener) i.next();
            listener.onChanged(worker);
        }
    }

    /**
     * Tells the listeners that a slot's state or status text changed.
     */
    public final void workerChanged(BuildInfo worker)
    {
        Iterator i = this.listeners.iterator();
        while (i.hasNext())
        {
            WorkerListener listener = (WorkerListener) i.next();
            listener.onChanged(worker);
        }
    }

    public final void notifyRemoved(BuildInfo worker)
    {
        Iterator i = this.listeners.iterator();
        while (i.hasNext())
        {
            WorkerListener listener = (WorkerListener) i.next();
            listener.onRemoved(worker);
        }
    }

    public final synchronized void waitForIdle()
    {
        synchronized (this.workers)
        {
            while (!this.allWorkersIdle() && !this.stopped)
            {
                try
                {
                    this.workers.wait(200L);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }
            for (Iterator i = this.workers.iterator(); i.hasNext();)
            {
                BuildInfo worker = (BuildInfo) i.next();
                worker.stop();
            }
        }
    }

    private boolean allWorkersIdle()
    {
        synchronized (this.workers)
        {
            for (Iterator i = this.workers.iterator(); i.hasNext();)
            {
                BuildInfo worker = (BuildInfo) i.next();
                if (!worker.isIdle())
                {
                    return false;
                }
            }
        }
        return true;
    }

    public final int getWorkerCount()
    {
        return this.workerCount;
    }

    public final void shutdown()
    {
        this.stopped = true;
        synchronized (this.workers)
        {
            WorkerKiller.getInstance().enqueueAll(this.workers);
            this.workers.clear();
            this.workerCount = 0;
        }
    }

    public final Collection getWorkers()
    {
        return this.workers;
    }

    public final Workspace getConfig()
    {
        return this.context.getContext();
    }

    public final BuildManager getContext()
    {
        return this.context;
    }

    public final void addListener(WorkerListener listener)
    {
        this.listeners.add(listener);
    }

    public final void removeListener(WorkerListener listener)
    {
        this.listeners.remove(listener);
    }

    public final void setTools(Set tools)
    {
        this.localHost.setToolNames(tools);
    }

    public final BuildInfo[] getWorkerArray()
    {
        return (BuildInfo[])  this.workers.toArray(NO_WORKERS);
    }

    public final LocalWorker getWorker(int id)
    {
        if (id < 0 || id >= this.workerCount)
        {
            throw  new IllegalArgumentException();
        }
        return (LocalWorker) this.workers.get(id);
    }

    public final HostRegistry getFactory()
    {
        return this.factory;
    }
}
