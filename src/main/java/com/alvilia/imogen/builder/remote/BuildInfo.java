/*
 * A build slot on a worker host that runs jobs one at a time on its own thread until stopped. run2
 * loops: it takes a job handed in by assign or pulled from the scheduler, calls the subclass's
 * execute, then either verifies and stores a success or decides whether a failure is retried or
 * reported. The constructor registers the slot with its WorkerInfo, and the finally block of run2
 * removes it from both the worker and the pool. Status and state changes reach the pool through
 * publishChange, while Observable notifications carry the current job or a published message.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.Environment;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.ImogenConnection;
import com.alvilia.imogen.builder.RemoteCache;
import com.alvilia.imogen.builder.RemoteJobWriter;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.utils.CrashReporter;
import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.imogen.utils.text.PercentParser;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.IOException;
import java.util.Observable;

public abstract class BuildInfo extends Observable implements com.alvilia.imogen.utils.Task {

    BuildInfo(WorkerPool pool, WorkerInfo worker, int index) {
        this.worker = worker;
        slot = index;
        // Shift binds tighter than XOR, so this is (worker hash >> 8) ^ index; a worker hash of
        // 0x1234 and slot 3 give 0x12 ^ 3 = 0x11. Slots of one worker with different indices
        // therefore get different hashes.
        hash = worker.hashCode() >> 8 ^ index;
        this.pool = pool;
        manager = pool.getContext();
        state = WorkerState.Ready;
        percentParser = new PercentParser();
        // -1 means no progress is known; run2 sets it back to -1 after each job.
        progress = -1;
        // The slot joins the worker's task list here, before its thread starts, so isAllIdle and
        // the task count include it from construction on.
        worker.addTask(this);
        addObserver(new WorkerObserver(this));
    }

    /**
     * Runs the job held in the job field and returns its result; run2 turns any exception thrown
     * here into a result with code 666.
     */
    protected abstract CommandResult execute(BuildManager buildmanager);

    /**
     * Used as the thread priority in startThread.
     */
    abstract int getPriority();

    public abstract boolean isLocal();

    public abstract boolean matches(Environment environment);

    @Override
    public final void run2() {
        Thread.currentThread().setName(getName());
        CommandResult result;
        setStatus("Ready");
        // Starts the idle clock that the disconnect check compares with getTimeout.
        lastActivity = System.currentTimeMillis();
        try {
            do {
                if (stopped) {
                    break;
                }
                setState(WorkerState.Ready);
                // A job handed over by assign runs first.
                if (job == null) {
                    job = manager.getScheduler().getNextTask(this);
                }
                if (job == null) {
                    long idleTime = System.currentTimeMillis() - lastActivity;
                    // Only remote slots disconnect, and only when idle past getTimeout while every
                    // slot of the same worker is idle; with a 30000 ms timeout, a slot idle for
                    // 31000 ms quits only if none of its siblings holds a job.
                    if (!isLocal() && idleTime > getTimeout() && worker.isAllIdle()) {
                        setStatus("Disconnecting");
                        stopped = true;
                        // continue jumps to the while test, which sees stopped and ends the loop,
                        // so the finally block runs.
                        continue;
                    }
                }
                if (job != null) {
                    // Kept for the outer finally, because the job field is set to null before that
                    // block runs.
                    BuildJob currentJob = job;
                    try {
                        setChanged();
                        notifyObservers(job);
                        // The version description is captured before the build so verifyResult can
                        // add it next to the one taken afterwards.
                        if (manager.getOptions().isDebugVersions() && (job instanceof Job)) {
                            debugBefore = ((Job) job).describeVersions();
                        }
                        job.setBuilding(true);
                        manager.onJobStarted(job, this);
                        String name = job.getName();
                        setStatus(name);
                        // Remote slots append their own name to the logged line: a job A on slot B
                        // logs as "A on B".
                        if (!isLocal()) {
                            name = (new StringBuilder()).append(name).append(" on ").append(getName()).toString();
                        }
                        // Report-mode jobs are not logged here; other jobs get a "[target types]"
                        // prefix when their tool's target types differ from DEFAULT.
                        if (job.getOutputMode() != TtyMode.Report) {
                            Tool tool;
                            if ((job instanceof Job) && (tool = ((Job) job).getTool()) != null && tool.getTargetTypes() != TargetTypes.DEFAULT) {
                                name = (new StringBuilder()).append("[").append(tool.getTargetTypes()).append("] ").append(name).toString();
                            }
                            manager.logMessage(name);
                        }
                        Workspace ws = manager.getContext();
                        // A RemoteJobWriter exists only in debug-remote mode and only for Job
                        // instances; it is used below to save a debug record when the job fails.
                        if (manager.getOptions().isDebugRemote() && (job instanceof Job)) {
                            jobWriter = new RemoteJobWriter(ws, this, (Job) job);
                        }
                        try {
                            worker.startJob();
                            jobStartTime = System.currentTimeMillis();
                            job.onFinish(ws);
                            result = execute(manager);
                            this.result = null;
                            (new StringBuilder()).append("Return code: ").append(result.getReturnCode()).toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception from the run becomes a result with return code 666,
                            // which the retry logic below treats as a stopped job on remote slots.
                            result = new CommandResult(e, 666);
                        } finally {
                            // Progress is cleared whether execute returned or threw.
                            progress = -1;
                            job.onTargetPrepared(null);
                        }

                        setState(WorkerState.Finished);
                        jobStartTime = 0L;
                        // Job metadata is written or cleared only when the store-metadata option
                        // is on and the job is a Job.
                        boolean updateMetaData = manager.getOptions().isStoreJobMetadata() && (job instanceof Job);
                        if (!result.failed()) {
                            // verifyResult may add error lines and set return code 4001, so
                            // failed() is checked again afterwards and the branch below follows
                            // any code it set.
                            verifyResult(job, result);
                            if (updateMetaData) {
                                ws.writeJobMetadata((Job) job, getName());
                            }
                        } else if (updateMetaData) {
                            ws.clearJobMetadata((Job) job);
                        }
                        result.closeOutput();
                        if (result.failed()) {
                            // A debug record is saved only when a writer exists, the manager is
                            // not skipping and the error is not trivial. The path is the workspace
                            // directory, a separator, the job id, the encoded job name and ".drx";
                            // id 42 with encoded name foo gives <dir>/42foo.drx.
                            if (jobWriter != null && !manager.shouldSkip() && !result.wasTrivialError()) {
                                StringBuilder path = new StringBuilder(String.valueOf(manager.getContext().getDirPath()));
                                path.append(File.separator);
                                Job job2 = (Job) job;
                                String fileName = (new StringBuilder()).append(job2.getId())
                                        .append(FileUtil.encodeName(job2.getName())).append(".drx").toString();
                                path.append(fileName);
                                String saveName = path.toString();
                                System.out.println((new StringBuilder()).append(job).append(" failed: Saving debug record to ")
                                        .append(saveName).toString());
                                jobWriter.saveTo(result, saveName);
                            }
                            BuildJob j = job;
                            BuildManager ctx = manager;
                            // A disabled job's outputs are dropped through onStop unless the
                            // keep-failed-outputs option is set.
                            if (!j.isEnabled() && !ctx.getOptions().isKeepFailedOutputs()) {
                                j.onStop();
                            }
                            int returnCode = result.getReturnCode();
                            // A failure is retried when any of four tests holds. The early phase
                            // lasts while sequence is below the job's priority: with priority 2,
                            // attempts 0 and 1 retry and attempt 2 does not.
                            boolean earlyPrerequisitePhase = j.getSequence() < j.getPriority();
                            // Auto-retry applies only to remote slots and only while the job has
                            // no context; a retry sets the context to this worker, so later
                            // failures fail this test while that context stays set.
                            boolean autoRetry = ctx.getOptions().getAutoRetry() && !isLocal() && j.getContext() == null;
                            // Code 4004 on a remote slot retries only on the first attempt, when
                            // sequence is still 0.
                            boolean reDownload = returnCode == 4004 && !isLocal() && j.getSequence() == 0;
                            // && binds tighter than ||: code -1234 counts as stopped on any slot,
                            // code 666 only on a remote one.
                            boolean jobStopped = returnCode == -1234 || returnCode == 666 && !isLocal();
                            if (earlyPrerequisitePhase || autoRetry || reDownload || jobStopped) {
                                // A stopped job is requeued without being bound to this worker.
                                if (!jobStopped) {
                                    j.setContext(worker);
                                }
                                if (ctx.getOptions().isReportRetries()) {
                                    ctx.reportResult(this, j, result);
                                }
                                ctx.onJobRetry(j);
                                // Raising sequence after each retry is what ends the early-phase
                                // and 4004 cases after enough attempts.
                                j.setSequence(j.getSequence() + 1);
                            } else {
                                // Otherwise the failure is final: the result is attached to the
                                // job, reported and passed to onJobFailed.
                                j.setResult(result);
                                ctx.reportResult(this, j, result);
                                ctx.onJobFailed(j, this, result);
                            }
                        } else {
                            worker.recordFailure();
                            storeResult(job, result);
                        }
                        setStatus("Idle");
                        // Clearing job makes the slot idle for isIdle and isAllIdle, and makes the
                        // next pass ask the scheduler again.
                        job = null;
                        jobWriter = null;
                        // Finishing a job restarts the idle clock.
                        lastActivity = System.currentTimeMillis();
                    } finally {
                        // Runs even if the handling above throws, so the worker's busy flag is
                        // cleared for single-owner jobs.
                        worker.jobFinished(currentJob);
                    }
                } else if (!stopped) {
                    // With no job, the slot waits while the scheduler is running but ends itself
                    // when the scheduler is paused.
                    if (!manager.getScheduler().isPaused()) {
                        setStatus("Waiting");
                        waitForWork();
                    } else {
                        setStatus("Closing");
                        stopped = true;
                    }
                }
            } while (!stopped);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Reached on a normal exit and after any Throwable, so the slot is always stopped and
            // removed from its worker and pool.
            stop();
            worker.removeTask(this);
            pool.removeWorker(this);
        }
    }

    protected void waitForWork() {
        // Passes getTimeout to the scheduler's wait; when it returns, run2 loops and rechecks for
        // work and for idle time.
        manager.getScheduler().waitForJob(getTimeout(), this);
    }

    /**
     * Handles a successful result: attaches and reports it, uploads outputs to the remote cache
     * when it is connected and the job is cached with check-cache off, reloads jobs with a command
     * group when reload is on, and records the job in a stateful workspace. Cache I/O errors only
     * log a warning; any other Throwable goes to CrashReporter, and onJobFinished is called either
     * way.
     */
    private void storeResult(BuildJob job, CommandResult result) {
        // Once the build is aborted nothing here runs, including onJobFinished.
        if (!manager.isAborted()) {
            try {
                job.setResult(result);
                manager.reportResult(this, job, result);

                if (job instanceof Job) {
                    Job j = (Job) job;
                    Workspace ws = manager.getContext();
                    RemoteCache cache;
                    if ((cache = RemoteCache.getInstance()).isConnected()) {
                        // The borrowed connection is returned in finally, even if the upload
                        // throws something other than IOException.
                        ImogenConnection conn = cache.borrowConnection();
                        try {
                            if (j.isCached() && !manager.getOptions().isCheckCache()) {
                                setStatus((new StringBuilder()).append("Storing ").append(job).toString());
                                try {
                                    j.uploadOutputs(ws, conn);
                                } catch (IOException ex) {
                                    Logger2.getInstance().warn((new StringBuilder()).append("Cache I/O error: ").append(ex.getMessage()).toString());
                                }
                            }
                        } finally {
                            cache.returnConnection(conn);
                        }
                    }

                    if (manager.getOptions().isReload() && j.hasCommandGroup()) {
                        setStatus((new StringBuilder()).append("Reloading ").append(job).toString());
                        j.reload(manager);
                    }
                    if (!ws.isStateless()) {
                        ws.recordJob(j);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                CrashReporter.reportError(e, null);
            }
            manager.onJobFinished(this, job);
        }
    }

    /**
     * Checks a job whose run succeeded. Nothing is added when the manager is skipping or when
     * isUpToDate returns false; otherwise an error line is added and the return code is set to
     * 4001. A reason starting with "Version" gets a second check after markStatusUnknown, and in
     * debug-versions mode the before and after version descriptions are added too.
     */
    private void verifyResult(BuildJob job, CommandResult result) {
        if (manager.shouldSkip()) {
            return;
        }
        job.setBuilding(false);
        job.onPrepare(manager.getContext());
        // Locking the job keeps the up-to-date checks and markStatusUnknown from interleaving with
        // other code that locks the same job.
        synchronized (job) {
            if (!job.isUpToDate(manager)) {
                return;
            }
            String reason;
            if ((reason = job.getReason()).startsWith("Version")) {
                job.markStatusUnknown();
                if (!job.isUpToDate(manager)) {
                    return;
                }
                if (manager.getOptions().isDebugVersions() && (job instanceof Job)) {
                    result.add((new StringBuilder()).append("Internal Error: ").append(reason).toString());
                    result.add((new StringBuilder()).append("Before we ran:").append(debugBefore).toString());
                    result.add((new StringBuilder()).append("After we ran:").append(((Job) job).describeVersions()).toString());
                }
            }
            result.add((new StringBuilder()).append("Error: failed to update correctly: ").append(reason).toString());
            result.setReturnCode(4001);
        }
    }

    abstract long getTimeout();

    /**
     * Every status change is pushed to the pool even if the text is the same, whereas setState
     * publishes only real changes.
     */
    private void setStatus(String status) {
        statusText = status;
        publishChange();
    }

    /**
     * Sets stopped under the lock and wakes threads waiting on this object, then tells the
     * scheduler the slot is done. It can run twice for one slot: once from WorkerKiller or
     * dispose, then again from the finally block of run2.
     */
    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        manager.getScheduler().finishJob(this);
    }

    /**
     * Stops the slot and releases its connection; the pool disposes slots that join it after it
     * stopped.
     */
    public void dispose() {
        stop();
        close();
    }

    /**
     * Releases the slot's connection and tells the pool's listeners that the slot is gone.
     */
    public void close() {
        pool.notifyRemoved(this);
    }

    /**
     * Hands a job to this slot; waking the scheduler's waiters ends the slot's wait for work.
     */
    public final synchronized void assign(BuildManager manager, BuildJob job) {
        // The manager is replaced before the job is set, so run2 handles the handed-over job with
        // this manager.
        this.manager = manager;
        this.job = job;
        manager.getScheduler().wakeAll();
        setChanged();
        notifyObservers(job);
    }

    /**
     * A slot counts as idle only when it holds no job, and a job assigned but not yet started
     * already makes it busy.
     */
    public final boolean isIdle() {
        return job == null;
    }

    public final void startThread() {
        thread = new SafeThread(this);
        thread.setPriority(getPriority());
        thread.start();
    }

    public abstract String getName();

    protected final void setState(WorkerState newState) {
        if (state != newState) {
            state = newState;
            publishChange();
        }
    }

    private void publishChange() {
        pool.workerChanged(this);
    }

    public final BuildJob getJob() {
        return job;
    }

    public final void setJob(BuildJob job) {
        this.job = job;
    }

    public final WorkerInfo getWorker() {
        return worker;
    }

    @Override
    public String toString() {
        return getName();
    }

    public final WorkerState getState() {
        return state;
    }

    public final String getStatusText() {
        return statusText;
    }

    public final Thread getThread() {
        return thread;
    }

    /**
     * Returns 0 while no job runs, because run2 resets jobStartTime to 0 after each job; otherwise
     * the milliseconds since the job started.
     */
    public final long getJobDuration() {
        if (jobStartTime == 0L) {
            return jobStartTime;
        } else {
            return System.currentTimeMillis() - jobStartTime;
        }
    }

    /**
     * Observers receive the message string itself, whereas run2 and assign notify them with the
     * job.
     */
    public final void publish(String message) {
        setChanged();
        notifyObservers(message);
    }

    public final int getProgress() {
        return progress;
    }

    @Override
    public int hashCode() {
        // Fixed at construction from the worker hash and the slot index.
        return hash;
    }

    public final CommandResult getResult() {
        return result;
    }

    /**
     * Reads the result field once, so the null test and the lock act on the same object; returns
     * an empty list when there is no result or no output yet.
     */
    public final XmlLineList getOutputSoFar() {
        XmlLineList lines = null;
        CommandResult result;
        if ((result = this.result) != null) {
            synchronized (result) {
                lines = result.getSoFar();
            }
        }
        if (lines != null)
            return lines;
        else
            return new XmlLineList();
    }

    public final void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }
    protected final WorkerPool pool;
    private Thread thread;
    protected BuildManager manager;
	private final int hash;
	/**
	 * stopped and job are volatile because stop, assign and setJob write them from other threads
	 * while run2 reads them.
	 */
	protected volatile boolean stopped;
	protected volatile BuildJob job;
	protected volatile RemoteJobWriter jobWriter;
	protected CommandResult result;
	private WorkerState state;
	private String statusText;
    private long jobStartTime;
    PercentParser percentParser;
    int progress;
	private String debugBefore;
	/**
	 * Time of the slot's start or its last finished job, also settable through setLastActivity;
	 * run2 measures idle time from it.
	 */
	private long lastActivity;
	protected final WorkerInfo worker;
	/**
	 * Index of this slot on its worker, also mixed into hash.
	 */
	protected final int slot;
	/**
	 * Set when the slot's last job ended in a connection or protocol error.
	 */
	protected volatile boolean errored;
	/**
	 * Told of each job's file transfer, when one watches this slot.
	 */
	protected TransferListener listener;
}
