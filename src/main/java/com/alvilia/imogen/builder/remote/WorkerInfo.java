/*
 * Tracks one worker host and its build slots: the slots add and remove themselves, and the counts
 * of started jobs and failures are kept in atomic counters. Every change, including those reported
 * by Observables this object watches through update, is passed on to its own observers. A busy
 * flag marks the host as taken by a single-owner job between jobStarted and jobFinished. The
 * host's ReadingState is kept so it can be released when it is replaced, when the last slot
 * leaves, or when run3 handles a timeout by handing all slots to WorkerKiller.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.ThreadMode;
import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.util.Formats;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class WorkerInfo extends Observable implements Task, Comparable, Observer {

    public WorkerInfo(HostName host, String name, String version, boolean isReuseable, boolean allowSharedThreads) {
        this.host = host;
        this.name = name;
        this.version = version;
        reusable = isReuseable;
        sharedThreads = allowSharedThreads;
        // Copy-on-write lets isAllIdle and toString iterate while slot threads add and remove
        // themselves.
        tasks = new CopyOnWriteArrayList();
        started = new AtomicInteger();
        failures = new AtomicInteger();
        // The hash depends only on the host's hash; the 64-bit CRC is cut to its low 32 bits.
        hash = (int) Crc64.updateCrc(0L, this.host.hashCode());
    }

    private String label;
    private HostName host;
    private String name;
    private boolean reusable;
    private boolean sharedThreads;
    private int hash;
    private List tasks;
    private AtomicInteger started;
    private AtomicInteger failures;
    private String toolNames;
    private long lastUsed;
    private ReadingState readingState;
	private String version;
    private boolean busy;

    public final void addTask(BuildInfo task) {
        lastUsed = System.currentTimeMillis();
        tasks.add(task);
        notifyChanged();
    }

    final void removeTask(BuildInfo task) {
        tasks.remove(task);
        // When the last slot leaves, lastUsed is reset to 0 and the reading state is released, so
        // isExpired returns false afterwards.
        if (tasks.isEmpty()) {
            lastUsed = 0L;
            closeReadingState();
        }
        notifyChanged();
    }

    /**
     * Synchronized like setReadingState, so releasing and replacing the reading state do not
     * interleave.
     */
    private synchronized void closeReadingState() {
        if (readingState != null) {
            readingState.release();
            readingState = null;
        }
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final boolean isAllIdle() {
        for (Iterator i = tasks.iterator(); i.hasNext();) {
            BuildInfo task = (BuildInfo) i.next();
            if (!task.isIdle()) {
                return false;
            }
        }

        return true;
    }

    public final boolean isBusy() {
        return busy;
    }

    /**
     * A job owns the whole host if it is single-threaded, or dedicated multi-threaded on a host
     * that does not allow shared threads; any other thread mode leaves busy unchanged.
     */
    private boolean isSingleOwner(BuildJob job) {
        if (job.getThreadMode() == ThreadMode.SINGLE_THREAD) {
            return true;
        }
        if (job.getThreadMode() == ThreadMode.MULTI_THREAD_DEDICATED) {
            return !sharedThreads;
        }
        return false;
    }

    public final BuildInfo getFirstTask() {
        if (tasks.size() == 0) {
            return null;
        } else {
            return (BuildInfo) tasks.get(0);
        }
    }

    public final List getTasks() {
        return tasks;
    }

    public final boolean isReusable() {
        return reusable;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(host.getShortName());
        sb.append(" (");
        sb.append(tasks.size());
        sb.append(" workers)");
        return sb.toString();
    }

    public final void startJob() {
        started.incrementAndGet();
        notifyChanged();
    }

    public final void recordFailure() {
        failures.incrementAndGet();
        notifyChanged();
    }

    private void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    public final int getStarted() {
        return started.intValue();
    }

    public final int getFailures() {
        return failures.intValue();
    }

    public final int getTaskCount() {
        return tasks.size();
    }

    public final String getToolNames() {
        if (toolNames == null) {
            return "?";
        } else {
            return toolNames;
        }
    }

    public final void setToolNames(Set names) {
        toolNames = Formats.joinCommaSeparated(names);
        notifyChanged();
    }

    public final HostName getHost() {
        return host;
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    public final void touch() {
        lastUsed = System.currentTimeMillis();
    }

    /**
     * A non-reusable host that has slots and a reading state expires once nothing has touched it
     * for more than 20000 ms: with a last byte at t=0, it is expired from t=20001.
     */
    public final boolean isExpired() {
        if (!reusable && hasTasks() && readingState != null) {
            return System.currentTimeMillis() - lastUsed > 20000L;
        } else {
            return false;
        }
    }

    private boolean hasTasks() {
        return !tasks.isEmpty();
    }

    /**
     * Handles a timeout: if slots exist, it releases the reading state, logs a warning, hands
     * every slot to WorkerKiller to be stopped and clears the list, so the later removeTask call
     * from each stopped slot finds nothing to remove.
     */
    public final void run3() {
        if (hasTasks()) {
            closeReadingState();
            Logger2.getInstance().warn((new StringBuilder()).append(this).append(" timed out").toString());
            WorkerKiller.getInstance().enqueueAll(tasks);
            tasks.clear();
        }
    }

    /**
     * The previous state is released first, so only one reading state is held at a time.
     */
    public final synchronized void setReadingState(ReadingState state) {
        closeReadingState();
        readingState = state;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
        notifyChanged();
    }

	public final void setVersion(String version) {
		this.version = version;
	}

	public final String getVersion() {
		return version;
	}

    public final void setReusable(boolean reusable) {
        this.reusable = reusable;
    }

    public final void setSharedThreads(boolean sharedThreads) {
        this.sharedThreads = sharedThreads;
    }

    /**
     * Passes any change of an observed object on to this object's own observers.
     */
    public final void update(Observable observable, Object obj) {
        notifyChanged();
    }

    public final void jobStarted(BuildJob job) {
        if (isSingleOwner(job)) {
            busy = true;
        }

    }

    public final void jobFinished(BuildJob job) {
        if (isSingleOwner(job)) {
            busy = false;
        }
    }

    /**
     * Orders workers by their host's address.
     */
    public final int compareTo(Object obj) {
        WorkerInfo other = (WorkerInfo) obj;
		return host.compareByAddress(other.host);
    }
}
