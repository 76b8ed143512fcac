package com.alvilia.imogen.builder.slaves;

import com.alvilia.collect.AddressUtils;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.ThreadMode;
import com.alvilia.imogen.builder.Action;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.utils.Crc64;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Host.
 * 
 * Stores information and statistics about hosts.
 * 
 */
public final class Host extends Observable implements Action, Comparable {
    /**
     * Set once in the constructor from the host name, which never changes, so hashCode stays
     * stable while the host sits in a hash-based collection.
     */
    private int                  hash;
    private InetAddress          address;
    private String               hostName;
    private String               os;
    private boolean              local;
    /**
     * Copy-on-write, so allIdle, hasExclusiveWork and onTimeout iterate a snapshot and never throw
     * while workers attach or detach on other threads.
     */
    private List                 workers;
    private long                 lastActivity;
    private HostTimer            task;
    private AtomicInteger        startCount;
    private AtomicInteger        doneCount;
    private boolean              dedicated;
    private String               tools;
    private String               version;



    /**
     * Constructor.
     * 
     * @param address the address
     * @param os the os
     * @param version the version
     * @param local the local
     * @param dedicated the dedicated
     */
    public Host(InetAddress address, String os, String version, boolean local, boolean dedicated) {
        this.address = address;
        this.hostName = AddressUtils.format(address);
        this.os = os;
        this.version = version;
        this.local = local;
        this.dedicated = dedicated;
        workers = new CopyOnWriteArrayList();
        startCount = new AtomicInteger();
        doneCount = new AtomicInteger();

        // The cast keeps only the low 32 bits of the 64-bit CRC, so two host names can share a
        // hash code.
        hash = (int)Crc64.updateString(0, hostName);
    }

    /**
     * Compares the host names.
     * 
     * @param obj the object to test
     * @return the result of comparing the host names
     */
    public int compareTo(Object obj) {
        // Throws ClassCastException for anything but a Host. Ordering is by host name, the same
        // value the hash comes from.
        Host rhs = (Host)obj;
        return hostName.compareTo(rhs.hostName);
    }

    /**
     * Adds the worker.
     * 
     * @param worker the worker to add
     */
    public void addWorker(Worker worker) {
        // Records activity on attach so a newly joined host is not at once seen as idle past the
        // 20 second limit.
        lastActivity = System.currentTimeMillis();
        workers.add(worker);

        notifyChanged();
    }

    /**
     * Removes the worker.
     * 
     * @param worker the worker to remove
     */
    void removeWorker(Worker worker) {
        workers.remove(worker);
        // When the last worker leaves, activity is cleared and any pending timer cancelled, so
        // isTimedOut stays false until workers and a timer return.
        if (workers.isEmpty()) {
            lastActivity = 0;
            cancelTask();
        }

        notifyChanged();
    }

    /**
     * Cancel task.
     */
    private synchronized void cancelTask() {
        // Synchronized with setTask so a timer being replaced is cancelled and dropped exactly
        // once.
        if (task != null) {
            task.cancel();

            task = null;
        }
    }

    /**
     * Gets the os.
     * 
     * @return the os
     */
    public String getOs() {
        return os;
    }

    /**
     * Gets the host name.
     * 
     * @return the host name
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * All idle.
     * 
     * @return true, if successful
     */
    public boolean allIdle() {
        // Returns true for a host with no workers.
        for (Iterator it = workers.iterator(); it.hasNext(); ) {
            Worker worker = (Worker)it.next();
            if (!worker.isIdle())
                return false;
        }

        return true;
    }

    /**
     * Checks for exclusive work.
     * 
     * @return true, if successful
     */
    public boolean hasExclusiveWork() {
        // Workers with no job are skipped. A single-thread job always makes the host exclusive. A
        // dedicated multi-thread job does so only on a host not marked dedicated.
        for (Worker worker : (List<Worker>)workers) {
            Job job = worker.getJob();
            if (job == null)
                continue;

            if (job.getThreading() == ThreadMode.SINGLE_THREAD)
                return true;

            if ((job.getThreading() == ThreadMode.MULTI_THREAD_DEDICATED) && !dedicated)
                return true;
        }

        return false;
    }

    /**
     * Gets the first worker.
     * 
     * @return the first worker
     */
    public Worker getFirstWorker() {
        if (workers.size() == 0)
            return null;

        return (Worker)workers.get(0);
    }

    /**
     * Gets the workers.
     * 
     * @return the workers
     */
    public List getWorkers() {
        // Returns the live list, not a copy; changes made through it affect this host.
        return workers;
    }

    /**
     * Checks if is local.
     * 
     * @return true, if is local
     */
    public boolean isLocal() {
        return local;
    }

    /**
     * Return a string representation of this host.
     * 
     * @return a string in the form of: {Host-Name} ({Worker-Count} workers)
     * 
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return hostName + " (" + workers.size() + " workers)";
    }

    /**
     * Counts the start of a unit of work for statistics purposes.
     */
    public void countStart() {
        startCount.incrementAndGet();
        notifyChanged();
    }

    /**
     * Counts the completion of a unit of work for statistics purposes.
     */
    public void countDone() {
        doneCount.incrementAndGet();
        notifyChanged();
    }

    /**
     * Notify changed.
     */
    private void notifyChanged() {
        // Observable ignores notifyObservers unless setChanged was called first. Observers run on
        // the calling thread.
        setChanged();
        notifyObservers();
    }

    /**
     * returns the number of units of work started.
     * 
     * @return the start count
     */
    public int getStartCount() {
        return startCount.intValue();
    }

    /**
     * Gets the done count.
     * 
     * @return the done count
     */
    public int getDoneCount() {
        return doneCount.intValue();
    }

    /**
     * returns the number of attached workers.
     * 
     * @return the worker count
     */
    public int getWorkerCount() {
        return workers.size();
    }

    /**
     * Returns a description of installed tools.
     * 
     * @return the tools
     */
    public String getTools() {
        // "?" stands in until setTools has been called.
        if (tools == null)
            return "?";

        return tools;
    }

    /**
     * Sets the description of the tools installed on this host.
     * 
     * @param tools the new tools
     */
    public void setTools(Set tools) {
        this.tools = AddressUtils.join(tools);
        notifyChanged();
    }

    /**
     * Gets the address.
     * 
     * @return the address
     */
    public InetAddress getAddress() {
        return address;
    }

    /**
     * Gets a hash code.
     * 
     * @return the CRC of the host name
     */
    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Mark as having recent activity (not timed out).
     */
    public void touch() {
        // Unlike the other mutators, this does not notify observers.
        lastActivity = System.currentTimeMillis();
    }

    /**
     * checks for timed out workers.
     * 
     * @return true, if is timed out
     */
    public boolean isTimedOut() {
        /*
         * a host times out if it's not local, has some workers, has a timer
         * queued and has had no activity for 20 seconds
         */
        if (local || !hasWorkers() || (task == null))
            return false;

        // Needs a non-local host with workers and a pending timer. Example: last activity at 1000
        // ms means timed out once the clock passes 21000 ms.
        return (System.currentTimeMillis() - lastActivity > 20000);
    }

    /**
     * returns true if it has workers.
     * 
     * @return true, if successful
     */
    private boolean hasWorkers() {
        return !workers.isEmpty();
    }

    /**
     * Does a bulk kill on workers, returns them to the killer.
     * 
     * @see Action#onTimeout()
     */
    public void onTimeout() {
        // The timer is cancelled first so it cannot fire again. The workers are handed to
        // WorkerKiller before the list is cleared, so the kill request still sees them.
        if (hasWorkers()) {
            cancelTask();

            Logger2.getInstance().warn(this + " timed out");
            WorkerKiller.getInstance().enqueueKills(workers);

            workers.clear();
        }
    }

    /**
     * sets a timer on this host so that it dies after a while.
     * 
     * @param agent the new task
     */
    public synchronized void setTask(HostTimer agent) {
        // Only one timer is ever pending; any earlier one is cancelled before being replaced.
        cancelTask();

        task = agent;
    }

    /**
     * returns the host version.
     * 
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * sets the host version.
     * 
     * @param version the new version
     */
    public void setVersion(String version) {
        this.version = version;
        notifyChanged();
    }
}
