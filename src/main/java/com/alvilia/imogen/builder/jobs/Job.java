package com.alvilia.imogen.builder.jobs;

import com.alvilia.collect.SortedArraySet;
import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.NamedCollection;
import com.alvilia.imogen.RemoteMode;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.ThreadMode;
import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.Truth;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.slaves.Host;
import com.alvilia.imogen.builder.slaves.LocalWorker;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.exceptions.BuildException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * When called the method "run" is executed on the worker that it is passed. The job may
 * not use unsynchronized locks in the worker as the worker maybe already be used by the
 * higher level engine. Jobs synchronize on the name returned by "getLockName".
 * <p/>
 * Anything that occurs prior to the run method being called must be considered to be
 * thread-hostile. Only code inside the run method must be considered thread safe.
 */
public abstract class Job
    implements Browsable, Comparable
{
    /**
     * Unique per instance, even across threads. The first job gets 2, because the counter starts
     * at 1 and is incremented first. equals and compareTo use only this value.
     */
    private int serial = Job.serialCounter.incrementAndGet();
    // Internally Used State
    protected String label;
    protected JobList owner;
    protected boolean flagged;
    protected TtyMode reportLevel;
    protected long timestamp;
    protected RemoteMode buildPolicy;
    protected ThreadMode threading;
    protected int priority;
    protected SortedArraySet dependentJobs;
    protected SortedArraySet dependeeJobs;
    /**
     * Jobs that depend on this one. link on the dependent job adds it here.
     */
    protected List linkedJobs = new LinkedList();
    /**
     * UNKNOWN means not yet decided. TRUE means build, FALSE means up to date.
     */
    protected Truth buildState = Truth.UNKNOWN;
    protected String reason;
    private String reasonSnapshot;
    protected boolean active = false;
    private TtyBuffer result;
    protected boolean skipped;
    private int order = 0;
    private Host executor;
    private long startTime;
    private static final Set EMPTY_JOBS = Collections.unmodifiableSet(new TreeSet());
    private static AtomicInteger serialCounter = new AtomicInteger(1);

    public Job()
    {
    }

    public final void setLabel(final String label)
    {
        this.label = label;
    }

    public final String getLabel()
    {
        return this.label;
    }

    /**
     * Links the job into the build graph using its dependee jobs.
     */
    public final void link()
    {
        for (final Iterator i = this.getDependeeJobs().iterator() ; i.hasNext() ;)
        {
            final Job dependee = (Job)i.next();
            // Adds one entry per call, so linking twice leaves duplicates that unlink removes one
            // at a time.
            dependee.linkedJobs.add(this);
        }
    }

    /**
     * Unlinks the job from the build graph using its dependee jobs.
     */
    public final void unlink()
    {
        for (final Iterator i = this.getDependeeJobs().iterator() ; i.hasNext() ;)
        {
            Job dependee = (Job)i.next();
            dependee.linkedJobs.remove(this);
        }
    }

    /**
     * Returns the collection of jobs linked with this job.
     */
    public final Collection getLinkedJobs()
    {
        return this.linkedJobs;
    }

    /**
     * Returns whether the dependency graph contains links to this job.
     *
     * @return True if linked, false if not
     */
    public final boolean hasLinkedJobs()
    {
        return !this.linkedJobs.isEmpty();
    }

    /**
     * Returns true if the job needs running.
     */
    public abstract boolean needsBuild(BuildSession info);

    /**
     * Whether the cost of the job is split across a number of worker machines (not
     * whether the job itself can be split).
     */
    public final boolean isSplittable()
    {
        return false;
    }
    
    
    /**
     * Associates the job with the job list containing it.
     */
    public final void setOwner(final JobList owner)
    {
        this.owner = owner;
    }

    /**
     * Returns the job list that contains that job.
     */
    public final JobList getOwner()
    {
        return this.owner;
    }

    /**
     * Marks the job as requiring a rebuild.
     */
    final void markNewer(final Resource previous, final Resource updated)
    {
        // Cache the string for the user to view
        this.reason = updated + " is newer than " + previous;
        this.buildState = Truth.TRUE;
    }

    /**
     * Marks whether the job requires a rebuild.
     */
    public final void markBuildRequired(final boolean required)
    {
        this.buildState = required ? Truth.TRUE : Truth.FALSE;
    }

    public final void clearReason()
    {
        this.reason = null;
        this.buildState = Truth.UNKNOWN;
    }

    public final void markUpToDate()
    {
        this.reason = null;
        this.buildState = Truth.FALSE;
    }

    /**
     * Returns true if none of the job's dependent jobs need a rebuild.
     */
    public boolean needsBuildWith(final BuildSession info, final Worker planned)
    {
        return this.findNeedingDependent(info) == null;
    }

    /**
     * Returns the first dependent job that needs a rebuild, or null if there is none.
     */
    public final Job findNeedingDependent(final BuildSession info)
    {
        // Checks in the dependent set's order and stops at the first job needing a build.
        for (final Iterator i = this.getDependentJobs().iterator() ; i.hasNext() ;)
        {
            final Job dependentJob = (Job)i.next();
            if (dependentJob.needsBuild(info))
            {
                return dependentJob;
            }
        }
        return null;
    }

    /**
     * Sets the status of the job to be unknown.
     */
    public final void invalidate()
    {
        this.buildState = Truth.UNKNOWN;
    }

    /**
     * Sets the status of the job to be unknown.
     */
    public final void reset()
    {
        this.buildState = Truth.UNKNOWN;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public void browse(final BuildSession info, final Collection children)
    {
        if (this.dependentJobs != null)
        {
            children.add(new NamedCollection("Dependent Jobs", new TreeSet(this.dependentJobs)));
        }
        else
        {
            children.add("No Dependent Jobs");
        }
        children.add(new NamedCollection("Dependees", this.linkedJobs));
        // Called to refresh buildState before it is read below.
        this.needsBuild(info);
        if (this.buildState == Truth.TRUE)
        {
            children.add("Build Required: " + this.reason);
        }
        else if (this.buildState == Truth.FALSE)
        {
            children.add("Build Required: No");
        }
        else
        {
            children.add("Build Required: Unknown");
        }
    }

    /**
     * Returns the policy for whether the job should be distributed to a worker machine
     * or not.
     */
    public final RemoteMode getBuildPolicy()
    {
        return this.buildPolicy;
    }

    /**
     * Sets the build policy.
     */
    public final void setBuildPolicy(final RemoteMode policy)
    {
        this.buildPolicy = policy;
    }

    /**
     * Sets the current state of the job (desired or otherwise). If true the job is about
     * to be or is currently building, regardless of what the build system actually thinks.
     * If false the build state in the system decides what to do.
     */
    public final synchronized void setActive(final boolean active)
    {
        // Activating forces TRUE. Deactivating returns to UNKNOWN so the state is worked out
        // again. The reason is left untouched.
        if (active) 
        {
            this.buildState = Truth.TRUE;
        }
        else 
        {
            this.buildState = Truth.UNKNOWN;
        }
        this.active = active;
    }

    /**
     * Returns the current state of the job (desired or otherwise).
     */
    private synchronized boolean isActive()
    {
        return this.active;
    }

    /**
     * Called once during the planning phase (before building).
     */
    public void onPrepare(final Workspace project)
    {
    }

    /**
     * Performs a quick comparison based on serial numbers (equality of job names isn't
     * needed, we want unique serials).
     */
    private int compareSerial(final Job job)
    {
        // The sign of the serial difference gives the order; zero only for the same serial.
        return this.serial - job.serial;
    }

    /**
     * Compares equality (serials are all that matters).
     */
    public boolean equals(final Object object)
    {
        // Equality depends only on the serial, never on the label.
        return object != null && object instanceof Job && this.compareSerial((Job)object) == 0;
    }

    /**
     * Returns the timestamp of the job.
     */
    public final long getTimestamp()
    {
        return this.timestamp;
    }

    /**
     * Returns the threading mode for the job, which determines what can happen
     * concurrently in this job.
     */
    public final ThreadMode getThreading()
    {
        return this.threading;
    }

    /**
     * Returns whether the job is flagged or not.
     *
     * @return True if the job is flagged, false if not
     */
    public final boolean isFlagged()
    {
        return this.flagged;
    }

    /**
     * Sets the reason for the build in a form people can understand.
     */
    public final void setReason(final String reason)
    {
        this.reason = reason;
    }

    /**
     * Returns the said reason.
     */
    public final String getReason()
    {
        return this.reason;
    }

    /**
     * Sets the worker machine this job was executed on when it was finished.
     */
    public final void setExecutor(final Host worker)
    {
        this.executor = worker;
    }

    /**
     * Returns the worker machine the job was executed on when it was finished.
     */
    public final Host getExecutor()
    {
        return this.executor;
    }

    /**
     * Sets the result of the job when it was finished.
     */
    public final void setResult(final TtyBuffer result)
    {
        this.result = result;
    }

    /**
     * Returns the amount of output that should be shown to the end user regardless of
     * verbosity.
     */
    public final TtyMode getReportLevel()
    {
        return this.reportLevel;
    }

    /**
     * Returns the lock name to be used to for synchronization with the given builder.
     *
     * @param builder The target worker for this job
     */
    public final String getLockName(final Worker builder)
    {
        // Single-threaded jobs share one lock name across the worker's pool. Other jobs use the
        // worker's own name.
        if (this.threading == ThreadMode.SINGLE_THREAD)
        {
            return builder.getPool().getName();
        }
        else
        {
            return builder.getName();
        }
    }

    /**
     * Returns the priority of the job (should be used to execute longer jobs first).
     */
    public final int getPriority()
    {
        return this.priority;
    }

    /**
     * Sets the order the job was executed in during the build.
     */
    public final void setOrder(final int order)
    {
        this.order = order;
    }

    /**
     * Returns the order the job was executed in during the build.
     */
    public final int getOrder()
    {
        return this.order;
    }

    /**
     * Checks whether the job succeeded or not.
     */
    public void check(final BuildSession info) throws BuildException
    {
    }

    /**
     * Returns the build reason as it was when first requested, so later changes to the
     * reason do not alter it.
     */
    public final String getReasonSnapshot()
    {
        // Taken on the first call. If the reason is still null then, the snapshot is retried on
        // the next call.
        if (this.reasonSnapshot == null)
        {
            this.reasonSnapshot = this.reason;
        }
        return this.reasonSnapshot;
    }

    /**
     * Returns the result of the job, or null if it has not finished.
     */
    public final TtyBuffer getState2()
    {
        return this.result;
    }

    /**
     * Returns the state of the job, either succeeded, failed, building or waiting.
     */
    public final JobState getState()
    {
        // A result takes precedence: a finished job is Succeeded or Failed whatever its active
        // flag.
        if (this.result != null)
        {
            return !this.result.failed() ? JobState.Succeeded : JobState.Failed;
        }
        return this.isActive() ? JobState.Building : JobState.Waiting;
    }

    /**
     * Executes the job on the worker, the output captured.
     */
    public abstract TtyBuffer run(LocalWorker worker, BuildSession info);

    /**
     * Called at the end of the job's execution, not called during cancellation to allow
     * the job to be built again.
     */
    public abstract void release();

    /**
     * Returns true if the job will be run when its run method is called, false if the job
     * will perform work. Check jobs, for example, are instant as all the work is done
     * after the run method completes, and therefore can return quickly.
     *
     * @return True if the job runs quickly upon its run method being executed, false if
     * not
     */
    public abstract boolean isInstant();

    /**
     * Returns the other jobs that are dependent on this job that can be built only when
     * this job is complete.
     */
    public SortedArraySet getDependentJobs()
    {
        // Created lazily under the class-wide lock so concurrent first calls share a single set.
        // The set itself is returned outside the lock.
        synchronized (Job.class)
        {
            if (this.dependentJobs == null)
            {
                this.dependentJobs = new SortedArraySet(Job.class);
            }
        }
        return this.dependentJobs;
    }

    /**
     * Returns the other jobs that this job depends on, which must be complete before this
     * job can be built.
     */
    public SortedArraySet getDependeeJobs()
    {
        synchronized (Job.class)
        {
            if (this.dependeeJobs == null)
            {
                this.dependeeJobs = new SortedArraySet(Job.class);
            }
        }
        return this.dependeeJobs;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void finish()
    {
    }

    /**
     * Returns the title of what the job does ('Build DLL', for example).
     */
    public abstract String getTitle();

    /**
     * Returns the package that the tool used to make the output package.
     */
    public ToolPackage getCategory()
    {
        return ToolPackage.LOCAL;
    }

    /**
     * Returns a description of the job.
     */
    public String getDescription()
    {
        return "";
    }

    /**
     * Called just before the job is executed on the given worker.
     *
     * @param session The worker the job will be executed on
     */
    public void onExecute(final Worker session)
    {
    }

    /**
     * Returns the time the job started building.
     */
    public final long getStartTime()
    {
        return this.startTime;
    }

    /**
     * Sets the start time of the job.
     */
    public final void setStartTime(final long startTime)
    {
        this.startTime = startTime;
    }

    /**
     * Returns a line summary of what the job does ('Compile abc.cpp, def.cpp and ghi.cpp', for
     * example).
     */
    public abstract String getSummary();

    /**
     * Compares the job with another based on the build serial.
     */
    public int compareTo(final Object other)
    {
        return this.compareSerial((Job)other);
    }
}
