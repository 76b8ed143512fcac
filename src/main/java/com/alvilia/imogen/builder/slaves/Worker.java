package com.alvilia.imogen.builder.slaves;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.builder.BuildReportWriter;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.JobManager;
import com.alvilia.imogen.builder.ServerConnection;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.utils.Callback;
import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.imogen.utils.glob.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.Observable;

/**
 * Local or remote slave. Provides a discrete worker thread implementation for both.
 */
public abstract class Worker extends Observable implements Callback {
    /**
     * The host this worker belongs to.
     */
    protected Host pool;
    /**
     * The server coordinating the pool.
     */
    protected WorkerPool server;
    /**
     * Name of this thread.
     */
    protected String name;
    private Thread thread;
    /**
     * Coordination object.
     */
    protected BuildSession context;
    /**
     * Dynamic dispatcher acting as the build queue.
     */
    private JobManager dispatcher;
    /**
     * Controlled shutdown.
     */
    protected volatile boolean stopped;
    /**
     * Job we're currently working on, if any.
     */
    protected volatile Job job;
    /**
     * Writer for debug build report, non-null if enabled and needed for current job.
     */
    protected volatile BuildReportWriter debugRecord;
    /**
     * Result for current job.
     */
    protected TtyBuffer result;
    private WorkerState state;
    private String status;
    /**
     * Timestamp at which we started our job, or 0 if we are not working.
     */
    private long jobStart;
    /**
     * Stopwatch for timing the execution of jobs performed by this worker.
     */
    Stopwatch timer;
    /**
     * Position in list of parent workers.
     */
    int index;
    /**
     * If debugging is enabled, version of the job before we execute it, so it can
     * be reported if the job turns out not to have updated.
     */
    private String beforeState;
    
    /**
     * Create worker.
     */
    Worker(WorkerPool server, Host pool, String name) {
        super();
        this.pool = pool;
        this.server = server;
        this.name = name;
        this.context = server.getBuilder();
        this.dispatcher = context.getJobQueue();
        state = WorkerState.Ready;
        timer = new Stopwatch();
        // -1 means no position. It is also reset to -1 after every job.
        index = -1;
        // The worker registers with its host here, before any thread is started.
        pool.addWorker(this);
        addObserver(new WorkerObserver(this));
    }

    /**
     * Execute the job. This is overridden by the local and remote versions of
     * the worker to provide the actual implementation. 
     */
    protected abstract TtyBuffer execute(BuildSession context);
    
    /**
     * Run any necessary cleanup tasks.
     */
    protected abstract void cleanup();
    
    /**
     * Get the thread priority for this class of worker.
     */
    abstract int getPriority();
    
    public abstract boolean isLocal();

    /**
     * Reset machine.
     */
    public abstract void reset();
    
    /**
     * Return true if we can support specified tool package.
     */
    public abstract boolean accepts(ToolPackage machine);

    /**
     * Return timeout before we shut down.
     */
    abstract long getTimeout();

    /**
     * Entry point for construction as separate thread.
     */
    public final void fire() {
        long empty = 0;
        boolean request;
        // The running thread takes the worker's name.
        Thread.currentThread().setName(name);
        setStatus("Ready");
        
        try {
            // Main loop.
            empty = System.currentTimeMillis();
            do {
                // In a do-while, continue jumps to the condition, so a stopped worker leaves the
                // loop.
                if (stopped) {
                    continue;
                }

                // Clear job. Request new job.
                request = false;
                setState(WorkerState.Ready);
                // The exclusive-work test and the claim happen together under the host's lock.
                synchronized (pool) {
                    if (!pool.hasExclusiveWork()) {
                        job = dispatcher.claimJob(this);
                        request = true;
                    } else {
                        // No job is claimed here and request stays false, so this pass cannot
                        // trigger the idle disconnect.
                        empty = System.currentTimeMillis();
                    }
                }

                // Long time with no job. Terminate dead threads.
                if (job == null) {
                    long wait = System.currentTimeMillis() - empty;
                    // Only remote workers that actually asked for a job and waited longer than
                    // getTimeout() disconnect here; local workers never stop through this check.
                    if (!isLocal() && request && wait > getTimeout()) {
                        setStatus("Disconnecting");
                        stopped = true;
                        // Jumps to the while test, which ends the loop because stopped is now
                        // true.
                        continue;
                    }
                }

                // Do we have anything to do yet?
                if (job != null) {

                    // Execute job.
                    setChanged();
                    // Observers receive the job before it is marked active.
                    notifyObservers(job);
                    if (context.getOptions().isDebugVersions() && job instanceof BuildJob) {
                        // The version text is captured before the run, so a job that still needs
                        // building afterwards can show before and after.
                        beforeState = ((BuildJob)job).describeVersion();
                    }
                    job.setActive(true);
                    context.jobStarted(job, this);
                    String message = job.getLabel();
                    setStatus(message);
                    if (!isLocal()) {
                        // Remote runs log as "<label> on <worker name>"; the status line keeps the
                        // bare label.
                        message += " on " + name;
                    }
                    // Jobs in Report mode are not logged here.
                    if (job.getReportLevel() != TtyMode.Report) {
                        if (job instanceof BuildJob) {
                            BuildTool tool = ((BuildJob)job).getToolSet();
                            if (tool != null && tool.getTargetTypes() != TargetTypes.DEFAULT) {
                                // Non-default target types are prefixed in brackets, e.g.
                                // "[<types>] <label>".
                                message = "[" + tool.getTargetTypes() + "] " + message;
                            }
                        }
                        context.logMessage(message);
                    }
                    if (context.getOptions().isDebugRemote() && job instanceof BuildJob) {
                        debugRecord = new BuildReportWriter(context.getProject(), this, (BuildJob)job);
                    }
                    
                    TtyBuffer buffer = null;
                    try {
                        pool.countStart();
                        jobStart = System.currentTimeMillis();
                        // If execute returns null, the getErrorCode call below throws, and the
                        // catch turns that into a code 666 result.
                        buffer = execute(context);
                        // The buffered live output is cleared once execute returns, so getOutput
                        // gives an empty list after this.
                        result = null;
                        new StringBuilder("Return code: ").append(buffer.getErrorCode()).toString();
                    }
                    catch (Exception exception) {
                    
                        // Record the internal exception as the job result.
                        exception.printStackTrace();
                        // Any exception becomes a result with code 666, which the requeue test
                        // below treats as an internal failure.
                        buffer = new TtyBuffer(exception, 666);
                    }
                    finally {
                        // index is reset whether or not execute threw.
                        index = -1;
                    }

                    // Return current information and return code.
                    setState(WorkerState.Finished);
                    jobStart = 0;
                    boolean storeMetadata = context.getOptions().isStoreJobMetadata() 
                        && job instanceof BuildJob;
                    // The job is refreshed and rechecked even after a clean run. If it still needs
                    // building, error 4001 is added unless a version recheck clears it.
                    if (!buffer.failed()) {
                        job.setActive(false);
                        job.refresh(context.getProject());

                        /*
                         * Verify that the item we ran claims it succeeded. If not, flag
                         * this as an internal tools error.
                         */
                        if (job.needsBuild(context)) {
                            String reason = job.getReason();
                            // Only reasons starting with "Version" get a second check after the
                            // version is invalidated; any other reason fails at once.
                            if (reason.startsWith("Version")) {
                                
                                // Invalidate the version and check again.
                                job.invalidate();
                                if (!job.needsBuild(context)) {
                                    // A null reason means the second check passed, so no error is
                                    // added.
                                    reason = null;
                                }
                                else if (context.getOptions().isDebugVersions() && job instanceof BuildJob) {
                                    // With debug versions on, the before and after version text is
                                    // added to the output beside the error.
                                    buffer.addLine("Internal Error: " + reason);
                                    buffer.addLine("Before we ran:" + beforeState);
                                    buffer.addLine("After we ran:" 
                                            + ((BuildJob)job).describeVersion());
                                }
                            }
                            if (reason != null) {
                                buffer.addLine("Error: failed to update correctly: "
                                    + reason);
                                buffer.setErrorCode(4001);
                            }
                        }
                        
                        // Build succeeded, so update build information.
                        if (storeMetadata) {
                            context.getProject().saveMetadata((BuildJob)job, name);
                        }
                    }
                    else if (storeMetadata) {
                        // A failed build deletes any stored metadata for the job.
                        context.getProject().deleteMetadata((BuildJob)job);
                    }
                    
                    // Update shared build session instance.
                    buffer.flush();
                    context.jobFinished(this, job, buffer);

                    // Failed job: save debug record, then retry or report the failure.
                    if (buffer.failed()) {

                        // Save debug record file?
                        if (debugRecord != null && !context.isCancelled() 
                                && !buffer.isAborted()) {
                            BuildJob out = (BuildJob)job;
                            StringBuilder builder = new StringBuilder();
                            // Path is workspace + separator + job name + encoded label + ".drx";
                            // no separator goes between the name and the label.
                            builder.append(context.getProject().getWorkspacePath());
                            builder.append(File.separator).append(out.getName());
                            builder.append(PathUtils.encodePath(out.getLabel()));
                            builder.append(".drx");
                            String path = builder.toString();
                            System.out.println(job 
                                + " failed: Saving debug record to " + path);
                            debugRecord.save(buffer, path);
                        }

                        // Free output unless annotated.
                        if (!job.isFlagged() && !context.getOptions().isKeepFailedOutputs()) {
                            job.finish();
                        }
                        
                        // Job failed. Check for possible retry conditions.
                        boolean retryInternal = job.getOrder() < job.getPriority();

                        // Automatic retry on remote workers for jobs without an executor.
                        boolean retry = context.getOptions().getAutoRetry() && !isLocal()
                            && job.getExecutor() == null;

                        // Job failure code indicates to retry on another remote host.
                        boolean codeRetry = buffer.getErrorCode() == 4004 
                            && !isLocal() && job.getOrder() == 0;

                        // Something in our internal execution code failed.
                        boolean internalFail = buffer.getErrorCode() == -1234
                            || buffer.getErrorCode() == 666;
                            
                        // Requeue the job if necessary.
                        if (retryInternal || retry || codeRetry || internalFail) {
                            if (!internalFail) {
                                // Remember the host that failed to run the job.
                                job.setOwner(pool);
                            }
                            // Every requeue path increments order, which bounds retryInternal and
                            // codeRetry on later failures.
                            context.requeue(job);
                            job.setOrder(job.getOrder() + 1);
                        }

                        // Nothing more to try. Propagate error code to blocks.
                        else {
                            // Final failure: the result is stored and the session notified.
                            // countDone is not called, although countStart ran for this attempt.
                            job.setResult(buffer);
                            context.jobFailed(job, this, buffer);
                        }
                    }
                    else {
                        // Only successes are counted as done on the host.
                        pool.countDone();
                        finishJob(job, buffer);
                    }

                    // Clear current job.
                    setStatus("Idle");
                    // job is cleared last, so isIdle stays false until the result has been handed
                    // to the session.
                    job = null;
                    debugRecord = null;
                    empty = System.currentTimeMillis();
                }
                
                // Ping to say we are idle and drop back to a waiting state until there is
                // something for us to do.
                else if (!stopped) {
                    if (!dispatcher.isStopped()) {
                        setStatus("Waiting");
                        dispatcher.waitForRequest(
                            getTimeout(), this);
                    }
                    else {
                        // A stopped dispatcher ends the loop for local and remote workers alike.
                        setStatus("Closing");
                        stopped = true;
                    }
                }
            }
            while (!stopped);
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
            // A job still claimed goes back to the queue, as an internal failure's does.
            if (job != null) {
                context.requeue(job);
                job.setOrder(job.getOrder() + 1);
            }
        }
        // These also run after any Throwable, since the catch above swallows it. The worker is
        // removed from its host first, then from the pool server.
        cleanup();
        pool.removeWorker(this);
        server.removeWorker(this);
    }
    
    /**
     * Either local or remote worker receives a finished job here. Stores the result
     * and, for build jobs, writes the versions to the cache server if one is set.
     */
    private void finishJob(Job job, TtyBuffer result) {
    
        // Store output.
        job.setResult(result);

        // Store build versions in the cache.
        if (context.jobSucceeded(this, job) && job instanceof BuildJob) {
            BuildJob out = (BuildJob)job;
            ServerConnection server = context.getCacheServer();
            if (out.isSkipped() && server != null && !context.getOptions().isCheckCache()) {
                setStatus("Storing " + job);
                try {
                    out.writeVersions(server);
                }
                catch (IOException exception) {
                    // The lock on Worker.class makes the warning and the cache removal one step
                    // across all workers.
                    synchronized (Worker.class) {
                        if (server != null) {
                            Logger2.getInstance().warn("Cache I/O error: "
                                + exception.getMessage());
                            // One write error clears the session's cache server for every worker.
                            context.setCacheServer((ServerConnection)null);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Set current status string, updating display.
     */
    private void setStatus(String status) {
        this.status = status;
        // Every status call notifies the pool server, even when the text has not changed; setState
        // notifies only on a change.
        notifyChange();
    }

    /**
     * Stop running thread.
     */
    public void stop() {
        synchronized (this) {
            stopped = true;
            // Wakes any thread waiting on this worker's monitor, the same monitor assign notifies.
            notifyAll();
        }
        dispatcher.awaitThread(this);
    }

    /**
     * Wake up thread to start doing work on specified job.
     */
    public final synchronized void assign(BuildSession context, Job job) {
        this.context = context;
        this.job = job;
        // notify wakes one waiting thread; observers are told of the job after that.
        notify();
        setChanged();
        notifyObservers(job);
    }

    /**
     * Return true if no job assigned to us.
     */
    public final boolean isIdle() {
        if (job == null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Start up the thread associated with this worker.
     */
    public final void startThread() {
        thread = new SafeThread(this);
        thread.setPriority(getPriority());
        thread.start();
    }

    public final String getName() {
        return name;
    }

    /**
     * Set state, updating display.
     */
    protected final void setState(WorkerState state) {
        // Only an actual change of state notifies the display.
        if (this.state != state) {
            this.state = state;
            notifyChange();
        }
    }

    /**
     * Tell model we have updated.
     */
    private void notifyChange() {
        server.notifyWorkerUpdated(this);
    }

    public final Job getJob() {
        return job;
    }

    public final void setJob(Job job) {
        this.job = job;
    }

    public final Host getPool() {
        return pool;
    }

    public String toString() {
        return name;
    }

    public final WorkerState getState() {
        return state;
    }

    public final String getStatus() {
        return status;
    }

    /**
     * Comparable key.
     */
    public abstract int getKey2();
    
    /**
     * Get current underlying thread, if being used.
     */
    public final Thread getThread() {
        return thread;
    }

    /**
     * Get elapsed time in milliseconds if working, or 0 otherwise.
     */
    public final long getElapsed() {
        // 0 while idle, because jobStart is reset to 0 after each job; a job started 1500 ms ago
        // gives 1500.
        return jobStart == 0 ? jobStart : System.currentTimeMillis() - jobStart;
    }

    /**
     * Notify anything interested in inspecting our build activity that something is going
     * on.
     */
    public final void log(String message) {
        setChanged();
        notifyObservers(message);
    }

    public final int getIndex() {
        return index;
    }
    
    public int hashCode() {
        // The host hash is shifted right 8 bits and getKey2() is added, e.g. host hash 0x1234 and
        // key 5 give 0x12 + 5 = 0x17.
        int key = pool.hashCode() >> 8;
        key += getKey2();
        return key;
    }
    
    /**
     * Get current buffered result for job if any.
     */
    public final TtyBuffer getResult() {
        return result;
    }

    /**
     * Get current (or delayed) output from task.
     */
    public final StringList getOutput() {
        StringList list = null;
        TtyBuffer buffer;
        if ((buffer = result) != null) {
            // Reads the line list while holding the buffer's own lock.
            synchronized (buffer) {
                list = buffer.getLineList();
            }
        }
        // Never null: an empty StringList is returned when there is no result or no line list.
        return list != null ? list : new StringList();
    }

}
