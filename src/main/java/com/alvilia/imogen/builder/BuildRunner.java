/*
 * Runs one build: the constructor queues start-up tasks based on the options, sets up worker
 * distribution through a Recruiter, connects to an optional remote cache and can open a progress
 * window. prepareJobs turns a job group into a chain of tasks placed right behind the task that
 * asked for it. runJobs walks that growing queue in order and stops at the first task that returns
 * a result. While jobs run, waitForCompletion polls and calls checkHealth, which can end the build
 * on low disk space, missing tools or a stall. Job callbacks update the scheduler, the shared
 * failure record and the window, and cleanup tears down the distributor, pool and cache
 * connection.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.Environment;
import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.export.SolutionExporter;
import com.alvilia.imogen.builder.job.CacheCheckJob;
import com.alvilia.imogen.builder.job.CacheRecorder;
import com.alvilia.imogen.builder.job.CalculateDependenciesTask;
import com.alvilia.imogen.builder.job.CheckSlaveVersionJob;
import com.alvilia.imogen.builder.job.DeleteZeroLengthFilesTask;
import com.alvilia.imogen.builder.job.FillCacheTask;
import com.alvilia.imogen.builder.job.JobExecutionTask;
import com.alvilia.imogen.builder.job.JobQueue;
import com.alvilia.imogen.builder.job.ParseFilesTask;
import com.alvilia.imogen.builder.job.RandomiseOrderTask;
import com.alvilia.imogen.builder.job.ReferenceCheckTask;
import com.alvilia.imogen.builder.job.SortJobsJob;
import com.alvilia.imogen.builder.job.TrimJobsTask;
import com.alvilia.imogen.builder.job.VersionListingTask;
import com.alvilia.imogen.builder.job.WriteBuildScriptTask;
import com.alvilia.imogen.builder.job.BuildTask;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.JobGroup;
import com.alvilia.imogen.builder.job2.JobSet;
import com.alvilia.imogen.builder.panel.BuildProgressWindow;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.Recruiter;
import com.alvilia.imogen.builder.report.XmlReport;
import com.alvilia.imogen.builder.selection.FileSelector;
import com.alvilia.imogen.builder.selection.SourceFileSelector;
import com.alvilia.imogen.builder.socket.Multicast;
import com.alvilia.imogen.commands.Tristate;
import com.alvilia.imogen.discovery.FlaggedMessage;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.ImogenFailureException;
import com.alvilia.imogen.ui.UiThread;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.CrashReporter;
import com.alvilia.imogen.utils.StdInMonitor;
import com.alvilia.imogen.utils.SystemInfo;
import com.alvilia.imogen.utils.TempFileCleaner;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.ParserRegistry;
import com.alvilia.util.Formats;
import com.alvilia.util.XmlLineList;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public final class BuildRunner extends BuildManager implements Browsable {
    private Project project;
    private Configuration configuration;
    /**
     * Ordered task list consumed by runJobs; tasks can add entries behind themselves while they
     * run, and runJobs picks these up because it rereads the size on each pass.
     */
    private JobQueue jobs = new JobQueue();
    private Recruiter distributor;
    /**
     * Port reported by the Recruiter; it stays 0 when no distributor was created and is broadcast
     * in cleanup.
     */
    private int port;
    BuildProgressWindow listener;
    /**
     * Volatile because the timeout task, the stdin monitor and job callbacks can set or read it
     * from other threads.
     */
    private volatile boolean aborted;
    /**
     * Set only when a job fails that is not enabled while failures are not ignored; together with
     * aborted it drives shouldSkip.
     */
    private boolean failed;
    /**
     * Counts only jobs finished on non-local workers.
     */
    private int completedCount;
    private BuildStatistics2 profiler;
    private XmlReport outputHandler;
    private PrintWriter jobLog;
    /**
     * Holds the first error's return code; later errors only append their messages.
     */
    private CommandResult failure;
    private PrintWriter versionsWriter;
    private boolean distributing;
    /**
     * Makes the missing-tool check in checkHealth run once per build.
     */
    private boolean toolsChecked;
    private SystemInfo diskSpaceChecker;
    /**
     * Time of the last periodic context save in checkHealth, in milliseconds.
     */
    private long lastCleanTime;
    private StdInMonitor stdinMonitor;
    private Task timeoutTask;
    private List selectSources;
    /**
     * Number of stall warnings since the last dump of ready jobs.
     */
    private int stallCount;
    /**
     * Idle time in milliseconds after which checkHealth aborts the build.
     */
    private long stallTimeout;

    public BuildRunner(Workspace workspace, KeyValuePair keyValue, BuilderOptions options, BuildStatistics2 profiler, String action) {
        super(workspace, options);
        this.diskSpaceChecker = Platform.getNativeLibrary();
        ParserRegistry.getInstance().setName(options.getTeam());
        Logger2.getInstance().log(new StringBuilder(String.valueOf(action)).append(" ").append(keyValue.toString()).toString());
        Tristate checkSlave;
        // The whole conjunction is the ternary's condition. The slave version check is queued only
        // when distribution is on, the option is not False, and either versions have not matched
        // yet or Strict is set, and only for actions whose name contains "uild".
        if ((!options.isNoDistribute() && (checkSlave = options.getCheckSlave()) != Tristate.False
                && (!CheckSlaveVersionJob.slaveVersionMatched || checkSlave == Tristate.Strict)
                && action.contains("uild") ? 1 : 0) != 0) {
            addJob(new CheckSlaveVersionJob());
        }
        // Parsing is always queued, so it runs after the optional slave check and before any of
        // the optional tasks below.
        addJob(new ParseFilesTask(keyValue));
        if (options.isDeleteZeroLength()) {
            addJob(new DeleteZeroLengthFilesTask());
        }
        if (options.isExport()) {
            addJob(new SolutionExporter());
        }
        if (options.getBuildScript() != null) {
            addJob(new WriteBuildScriptTask(options.getBuildScript()));
        }
        try {
            // An unparsable value falls back to 1800000 ms, which is 30 minutes.
            this.stallTimeout = Formats.parseDuration(options.getStallTimeout());
        } catch (LocatedException e) {
            Logger2.getInstance().logPlain(new StringBuilder("Stall timeout could not be parsed: ").append(e).toString());
            this.stallTimeout = 1800000L;
        }
        this.distributing = !options.isNoDistribute();
        this.aborted = false;
        this.failed = false;
        this.outputHandler = null;
        this.profiler = profiler;
        this.selectSources = new LinkedList();
        String selectSource;
        if ((selectSource = options.getSelectSource()) != null && selectSource.length() > 0) {
            this.selectSources.add(new SourceFileSelector(workspace, selectSource));
        }
        // The Cleaning action needs neither workers nor the cache, so both setups are skipped.
        if (!action.equals("Cleaning")) {
            if (this.distributor == null && !this.options.isNoDistribute()) {
                try {
                    this.distributor = new Recruiter(this.pool, this.options.getWorkerFinderOptions());
                    this.port = this.distributor.getPort();
                } catch (IOException e) {
                    Logger2.getInstance().log(new StringBuilder("Distribution disabled: ").append(e.getMessage()).toString());
                    this.distributing = false;
                    this.toolsChecked = false;
                    this.options.setPreferRemote(false);
                }
            }
            // Any connection failure clears the cache option. prepareJobs then queues no cache
            // tasks, and the build continues without a cache.
            if (this.options.getCache() != null) {
                if (this.options.isForceVersionsMatch()) {
                    Logger2.getInstance().warn("--forceVersionsMatch enabled, may post obsolete data into cache");
                }
                try {
                    RemoteCache.getInstance().connect(this.options.getCache());
                    Logger2.getInstance().log(new StringBuilder("- Connected to: ").append(RemoteCache.getInstance().getAddress()).append(" -").toString());
                } catch (UnknownHostException e) {
                    Logger2.getInstance().warn(new StringBuilder("Could not connect to cache server '").append(this.options.getCache()).append("': Unknown host").toString());
                    this.options.setCache(null);
                } catch (ConnectException e) {
                    Logger2.getInstance().warn(new StringBuilder("Could not connect to cache server '").append(this.options.getCache()).append("': ").append(e.getMessage()).toString());
                    this.options.setCache(null);
                } catch (IOException e) {
                    Logger2.getInstance().warn(new StringBuilder("Could not connect to cache server '").append(this.options.getCache()).append("': ").append(e.getMessage()).toString());
                    this.options.setCache(null);
                }
            }
        }
        // The window is built on the UI thread. The next line needs listener to have been assigned
        // by the time exec returns, or it throws NullPointerException.
        if (options.getWindow()) {
            UiThread.getInstance().exec(new WindowOpener(this, action, keyValue));
            this.listener.waitUntilReady();
        }
        if (options.isVerboseLogging()) {
            Logger2.getInstance().getOptions().setVerboseLogging(true);
        }
        if (options.isStdinMonitor()) {
            // With this option, input on stdin can cancel the build through the listener created
            // here.
            this.stdinMonitor = new BuildCancelListener(this);
        }
        // Start notice; cleanup later sends a matching notice that carries this run's port.
        if (!options.isAnalyse()) {
            Multicast.sendToBroadcast(new FlaggedMessage(1364416513));
        }
    }

    public final void cleanup() {
        // The scheduler is paused first so no new jobs are dispatched while the distributor and
        // pool are being torn down.
        this.scheduler.pause();
        if (this.distributor != null) {
            this.distributor.close();
        }
        if (this.stdinMonitor != null) {
            this.stdinMonitor.stop();
        }
        if (this.distributor != null) {
            this.distributor.stopReceiver();
            this.distributor = null;
        }
        if (this.pool != null) {
            this.pool.shutdown();
            this.pool = null;
        }
        // Sent even when distribution was off, in which case the port is 0.
        Multicast.sendToBroadcast(new FlaggedMessage(1364416515, new StringBuilder("port=").append(this.port).toString()));
        // Saved unconditionally at the end, apart from the periodic saves in checkHealth.
        this.context.save();
        if (GlobalOptions.getInstance().isDeleteTemps()) {
            TempFileCleaner.cleanTempFiles();
        }
        // Mirrors the constructor, which sends its start notice only when not analysing.
        if (!this.options.isAnalyse()) {
            RemoteCache.getInstance().disconnect();
        }
        for (BuildListener listener : (List<BuildListener>) listeners) {
            listener.onMessage("Finished");
        }
    }

    public final void addJob(BuildTask task) {
        this.jobs.add((Observable) task);
    }

    /**
     * Places task directly after previous. If previous is absent and indexOf yields -1, task goes to
     * the front.
     */
    public final void insertJobAfter(BuildTask task, BuildTask previous) {
        this.jobs.add(this.jobs.indexOf(previous) + 1, task);
    }

    /**
     * Expands a group into a task chain inserted right after task. Example: with a cache,
     * checkCache on, refresh off, no reference check, no version list and no randomising, the
     * chain is CalculateDependenciesTask, CacheCheckJob, TrimJobsTask, SortJobsJob,
     * JobExecutionTask, and the CacheRecorder goes to the end of the queue. An empty set after
     * selection inserts nothing.
     */
    public final void prepareJobs(JobGroup group, BuildTask task, boolean applySelectors) throws BuildRuleException {
        JobSet jobSet = new JobSet(group);
        if (applySelectors) {
            // Selectors work on the job set in place before the emptiness check, so a selection
            // that filters out every job queues no tasks.
            for (FileSelector selector : (List<FileSelector>) this.selectSources) {
                selector.process(jobSet);
            }
        }
        if (!jobSet.isEmpty()) {
            LinkedList list;
            (list = new LinkedList()).add(new CalculateDependenciesTask(jobSet));
            if (this.options.isCheckReferences()) {
                list.add(new ReferenceCheckTask());
            }
            if (this.options.getListVersions() != null) {
                list.add(new VersionListingTask(jobSet.getJobs()));
            }
            if (this.options.getCache() != null) {
                // Refresh mode queues the fill step but none of the check or trim steps below.
                if (this.options.isFillCache() || this.options.isRefreshCache()) {
                    list.add(new FillCacheTask(jobSet));
                }
                if (!this.options.isRefreshCache()) {
                    TrimJobsTask trim = new TrimJobsTask(jobSet);
                    // The check job gets both the trim step and the optional recorder, and the
                    // trim step is queued right after it.
                    CacheRecorder recorder = this.options.isCheckCache() ? new CacheRecorder() : null;
                    list.add(new CacheCheckJob(jobSet, trim, recorder));
                    list.add(trim);
                    if (recorder != null) {
                        // The recorder is appended to the end of the whole queue rather than to
                        // this chain, so it runs after every task already queued.
                        addJob(recorder);
                    }
                }
            }
            if (this.options.isRandomiseJobOrder()) {
                list.add(new RandomiseOrderTask(jobSet));
            } else {
                list.add(new SortJobsJob(jobSet));
            }
            list.add(new JobExecutionTask(jobSet));
            // If task is not in the queue, indexOf gives -1 and the chain goes to the front.
            this.jobs.addAll(this.jobs.indexOf(task) + 1, list);
        }
    }

    public final CommandResult runJobs() {
        CommandResult result;
        try {
            // A timeout that cannot be parsed ends the run before any task starts.
            if ((result = startTimeout()) != null) {
                return result;
            }
            if (this.options.getJobLog() != null) {
                try {
                    this.jobLog = new PrintWriter(new FileWriter(this.options.getJobLog()));
                } catch (IOException e) {
                    Logger2.getInstance().warn(new StringBuilder("Failed to open '").append(this.options.getJobLog()).append("': ").append(e.toString()).toString());
                }
            }
            // The versions file is opened here and closed in the finally block; VersionListingTask
            // tasks reach it through getVersionsWriter, which is null if the open failed.
            if (this.options.getListVersions() != null) {
                try {
                    this.versionsWriter = new PrintWriter(new FileWriter(this.options.getListVersions()));
                } catch (IOException e) {
                    Logger2.getInstance().logPlain(new StringBuilder("Failed to open ").append(this.options.getListVersions()).append(": ").append(e.getMessage()).toString());
                    this.versionsWriter = null;
                }
            }
            for (int index = 0; index < this.jobs.size(); index++) {
                BuildTask task;
                // Only tasks reporting isAsync are executed; other entries are passed over.
                if ((task = (BuildTask) this.jobs.get(index)).isAsync()) {
                    this.jobs.setCurrentJob(task);
                    notifyStatus(task.toString());
                    // Each task starts with its progress total reset to zero.
                    setProgressTotal(0);
                    long nanoTime = System.nanoTime();
                    try {
                        result = task.execute(this);
                    } catch (BuildRuleException ruleException) {
                        String message;
                        // Messages are prefixed with "Error: " unless they already begin with
                        // "error" in any case. "missing rule" becomes "Error: missing rule", while
                        // "ERROR: bad path" is kept as it is.
                        if (!(message = ruleException.getMessage()).regionMatches(true, 0, "error", 0, 5)) {
                            message = new StringBuilder("Error: ").append(message).toString();
                        }
                        result = new CommandResult(1, message);
                    } catch (ImogenFailureException failureException) {
                        String message;
                        if (!(message = failureException.getMessage()).regionMatches(true, 0, "error", 0, 5)) {
                            message = new StringBuilder("Error: ").append(message).toString();
                        }
                        result = new CommandResult(3, message);
                    } catch (BuildException buildException) {
                        buildException.printStackTrace();
                        result = new CommandResult(666, new StringBuilder("Internal Error Whilst ").append(task).append(": ").append(buildException).append("\nThis is probably a bug - please report to maintainer@tools.example,\nor file a bug report to http://bugs.example/tracker").toString());
                        CrashReporter.reportError(buildException, null);
                    } catch (Throwable th) {
                        th.printStackTrace();
                        result = new CommandResult(666, new StringBuilder("Internal Error Whilst ").append(task).append(": ").append(th).toString());
                        CrashReporter.reportError(th, null);
                    }
                    if (this.profiler != null) {
                        this.profiler.recordTime(task.toString(), System.nanoTime() - nanoTime);
                    }
                    // A task counts as executed even when it threw.
                    task.markExecuted(true);
                    // A non-null result always ends the run. A result with return code 0 is
                    // treated as an internal error and thrown, and the finally block still runs.
                    if (result != null) {
                        if (result.getReturnCode() == 0) {
                            throw new BuildException(task + " returned an error with a zero return code");
                        }
                        task.setResult(result);
                        return result;
                    } else if (this.aborted) {
                        return CANCELLED_RESULT;
                    }
                }
            }
            return null;
        } finally {
            this.closeVersionsWriter();
            this.closeJobLog();
            if (this.timeoutTask != null) {
                TimeoutScheduler.getInstance().cancel(this.timeoutTask);
            }
            this.markFinished();
        }
    }

    /**
     * Schedules a TimeoutAction bound to the calling thread. It returns code 1 if the duration
     * cannot be parsed and null otherwise, including when no timeout is set.
     */
    private CommandResult startTimeout() {
        if (this.options.getTimeout() != null) {
            try {
                Thread thread = Thread.currentThread();
                long timeoutMillis = Formats.parseDuration(this.options.getTimeout());
                this.timeoutTask = new TimeoutAction(this, thread);
                TimeoutScheduler.getInstance().schedule(this.timeoutTask, timeoutMillis);
            } catch (LocatedException e) {
                return new CommandResult(1, new StringBuilder("Error: Couldn't set timeout, ").append(e).toString());
            }
        }
        return null;
    }

    /**
     * Called on each pass of waitForCompletion; it can record errors, save state, report stalls or
     * abort the build.
     */
    public final void checkHealth() {
        long currentTimeMillis = System.currentTimeMillis();
        if (this.diskSpaceChecker != null) {
            try {
                long freeDiskSpace = this.diskSpaceChecker.getFreeDiskSpace(this.context.getDirPath());
                // The option is in megabytes, so 500 becomes 524288000 bytes.
                long requiredSpace = this.options.getMinimumFreeDiskSpaceMB() * 1048576L;
                if (freeDiskSpace < requiredSpace) {
                    recordError(3, new StringBuilder("Aborting due to low disk space (").append(Formats.formatBytes(freeDiskSpace)).append(" free, ").append(Formats.formatBytes(requiredSpace)).append(" required)").toString());
                    markFinished();
                }
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
        // Changes to the distributable tool set are sent to the distributor only when the
        // scheduler reports a change.
        if (this.distributor != null && this.scheduler.consumeDistributableChanged()) {
            Set set = this.scheduler.getDistributableTools();
            if (this.distributor != null) {
                this.distributor.setTools(set);
            }
        }
        // Saves state at most every 300000 ms, which is 5 minutes, unless running stateless.
        if (!this.options.isStateless() && currentTimeMillis - this.lastCleanTime > 300000L) {
            this.context.save();
            this.lastCleanTime = currentTimeMillis;
        }
        // When building only locally, each distributable tool set that is not installed records a
        // code 1 error, once per build.
        if (!this.distributing && !this.toolsChecked) {
            for (Environment environment : (Set<Environment>) this.scheduler.getDistributableTools()) {
                if (!environment.isSatisfied()) {
                    recordError(1, new StringBuilder("The tool set '").append(environment.getName()).append("' is not installed - ").append(environment.checkVersion()).toString());
                }
            }
            this.toolsChecked = true;
        }
        // More than 10 seconds idle gives a stall warning.
        if (this.scheduler.getLastActive() + 10000L < currentTimeMillis && this.scheduler.isIdle()) {
            reportStalledJobs();
        }
        // Idle longer than stallTimeout lists the ready jobs and then aborts. With the 30-minute
        // fallback, that is 1800000 ms without activity.
        if (this.scheduler.getLastActive() + this.stallTimeout < currentTimeMillis && this.scheduler.isIdle()) {
            dumpReadyJobs();
            abort("Build aborted because jobs not being taken by slaves. Check slaves and firewall.");
        }
        // With failures ignored, stop once nothing is running and nothing more can run
        if (this.options.isIgnoreFail() && this.failure != null && this.scheduler.getRunningCount() == 0 && !this.scheduler.hasRunnable()) {
            markFinished();
        }
    }

    /**
     * Warns which tool sets jobs wait for. Every fourth call also dumps ready jobs: the counter
     * goes 0→1, 1→2, 2→3, and on the call that finds 3 it dumps and resets to 0.
     */
    private void reportStalledJobs() {
        Set set = this.scheduler.getDistributableTools();
        XmlLineList waiting = new XmlLineList();
        for (Environment environment : (Set<Environment>) set) {
            waiting.add(environment.toString());
        }
        Logger2.getInstance().warn(new StringBuilder("Jobs stalled waiting for ").append(waiting.join(", ")).append(" tools").toString());
        int previousCount = this.stallCount;
        this.stallCount = previousCount + 1;
        if (previousCount > 2) {
            this.stallCount = 0;
            dumpReadyJobs();
        }
    }

    /**
     * Drains the scheduler's ready queue and logs it grouped by tool set, with a null tool set
     * shown as "<no toolset>". An empty queue throws BuildException.
     */
    private void dumpReadyJobs() {
        List list;
        if ((list = this.scheduler.drainQueue()).isEmpty()) {
            throw new BuildException("JobManager stalled, but no jobs ready");
        }
        HashMap map = new HashMap();
        for (BuildJob buildJob : (List<BuildJob>) list) {
            ArrayList toolsetJobs;
            // HashMap accepts a null key, so jobs without a tool set form their own group.
            if ((toolsetJobs = (ArrayList) map.get(buildJob.getToolEnvironment())) == null) {
                toolsetJobs = new ArrayList();
                map.put(buildJob.getToolEnvironment(), toolsetJobs);
            }
            toolsetJobs.add(buildJob);
        }
        Logger2.getInstance().log("Ready jobs by toolset:");
        Logger2.getInstance().log("----------------------");
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            StringBuffer buffer = new StringBuffer();
            Environment key;
            if ((key = (Environment) entry.getKey()) == null) {
                buffer.append("<no toolset>: ");
            } else {
                buffer.append(new StringBuilder(String.valueOf(key.getName())).append("[").append(key.getInstallVersion()).append("]: ").toString());
            }
            ArrayList value = (ArrayList) entry.getValue();
            for (int index = 0; index < value.size(); index++) {
                if (index != 0) {
                    buffer.append(", ");
                }
                buffer.append(((BuildJob) value.get(index)).getName());
                // At most three names are listed when a group has more than four. Six jobs print
                // "a, b, c and 3 others.", while exactly four are all printed.
                if (index == 2 && value.size() > 4) {
                    buffer.append(new StringBuilder(" and ").append(value.size() - 3).append(" others.").toString());
                    break;
                }
            }
            Logger2.getInstance().log(buffer.toString());
        }
    }

    private void closeVersionsWriter() {
        if (this.versionsWriter != null) {
            this.versionsWriter.close();
            this.versionsWriter = null;
        }
    }

    private void closeJobLog() {
        if (this.jobLog != null) {
            // Flushed before closing so the last finished-job lines reach the file.
            this.jobLog.flush();
            this.jobLog.close();
            this.jobLog = null;
        }
    }

    @Override
    public final synchronized void reportResult(BuildInfo info, BuildJob job, CommandResult result) {
        if (this.aborted) {
            return;
        }
        // Non-empty output is kept on the job only when the option asks for it, and this happens
        // before routing, so it applies on every path.
        if (!result.isOutputEmpty() && this.options.isKeepJobResults()) {
            job.setResult(result);
        }
        if (this.listener != null || this.outputHandler != null) {
            // Failed output goes line by line to the window when logging errors there. Otherwise
            // the XML report takes the result, and with neither, the superclass handles it.
            if (this.listener != null && this.options.isLogErrorsToWindow() && result.failed()) {
                result.forEachLine(new LineHandler2(this));
                return;
            }
            if (this.outputHandler != null) {
                this.outputHandler.addResult(info, job, result);
                return;
            }
        }
        super.reportResult(info, job, result);
    }

    @Override
    public final String toString() {
        // Needs setProject to have run first, since configuration is null until then.
        return new StringBuilder(String.valueOf(this.context.getDirPath())).append(" - ").append(this.configuration.getName()).toString();
    }

    /**
     * Adds configuration, project, context and the context's references to the caller's
     * collection, in that order.
     */
    public final void browse(BuildManager buildManager, Collection collection) {
        collection.add(this.configuration);
        collection.add(this.project);
        collection.add(this.context);
        collection.add(this.context.getReferences());
    }

    /**
     * Starts with this project and lets it add the projects it collects; the set drops duplicates.
     */
    public final Set collectDependencies() {
        HashSet set;
        (set = new HashSet()).add(this.project);
        this.project.collectProjects(set);
        return set;
    }

    public final BuildProgressWindow getListener() {
        return this.listener;
    }

    /**
     * Polls until finished. Each pass pings coordinators while jobs are queued, waits up to 3
     * seconds on lock, finishes if the scheduler is empty, and otherwise wakes all jobs and runs
     * checkHealth.
     */
    public final void waitForCompletion() {
        while (!this.isFinished()) {
            if (this.scheduler.hasQueued() && this.distributor != null) {
                this.distributor.pingCoordinators();
            }
            synchronized (lock) {
                try {
                    lock.wait(3000L);
                } catch (InterruptedException e) {
                }
            }
            if (this.scheduler.isEmpty()) {
                markFinished();
            }
            if (!this.isFinished()) {
                this.scheduler.wakeAll();
                this.checkHealth();
            }
        }
    }

    /**
     * Only the first call acts. The parser registry is locked, and code 1001 matches
     * CANCELLED_RESULT, so runJobs and the failure record agree.
     */
    public final void abort(String message) {
        if (!this.aborted) {
            ParserRegistry.getInstance().lock(true);
            this.aborted = true;
            this.recordError(1001, message);
            this.markFinished();
        }
    }

    /**
     * Refreshes the job's entry in the window, if one is open.
     */
    @Override
    public final void onJobStarted(BuildJob job, BuildInfo info) {
        if (this.listener != null) {
            BuildProgressWindow window = this.listener;
            new StringBuilder("Started on ").append(info).toString();
            window.updateJob(job);
        }
    }

    @Override
    public final void onJobRetry(BuildJob job) {
        if (this.aborted) {
            return;
        }
        if (this.listener != null) {
            String reason = job.getContext() == null ? "I/O Error" : new StringBuilder("Failed on ").append(job.getContext()).toString();
            BuildProgressWindow window = this.listener;
            new StringBuilder(String.valueOf(reason)).append(": Will retry").toString();
            window.updateJob(job);
        }
        this.scheduler.onTaskDone(job);
        job.setBuilding(false);
    }

    /**
     * The first error sets the return code, and later ones only add text: a code 3 disk error
     * followed by a code 1 tool error gives code 3 with both messages. Without ignoreFail the
     * build finishes at once; with it, the build finishes only when nothing more can run.
     */
    private synchronized void recordError(int code, String message) {
        if (this.failure == null) {
            this.failure = new CommandResult(code, message);
        } else {
            this.failure.add(message);
        }
        if (!this.options.isIgnoreFail()) {
            this.markFinished();
            return;
        }
        if (this.scheduler.hasRunnable()) {
            return;
        }
        this.markFinished();
    }

    @Override
    public final void onJobFailed(BuildJob job, BuildInfo info, CommandResult result) {
        if (this.aborted) {
            return;
        }
        if (!job.isEnabled()) {
            this.recordError(result.getReturnCode(), job + " failed");
        }
        if (!job.isEnabled() && !this.options.isIgnoreFail()) {
            this.failed = true;
        }
        // The job is marked done whether or not it counted as an error, so jobs waiting on it are
        // not left pending.
        this.scheduler.markDone(job);
        if (this.listener != null) {
            BuildProgressWindow window = this.listener;
            new StringBuilder("Failed on ").append(info).toString();
            window.updateJob(job);
            // Error analysis in the window is skipped for results marked as trivial errors.
            if (this.options.isAnalyseErrors() && !result.wasTrivialError()) {
                this.listener.analyseError(job, info, result);
            }
        }
    }

    @Override
    public final void onJobFinished(BuildInfo info, BuildJob job) {
        if (!this.aborted) {
            if (this.jobLog != null) {
                this.jobLog.println(new StringBuilder(String.valueOf(job.getName())).append(" on ").append(job.describeTarget(info)).toString());
            }
            this.scheduler.markDone(job);
            // Local completions are not counted.
            if (!info.isLocal()) {
                this.completedCount++;
            }
            notifyStatus(this.scheduler.getStatus());
            if (this.listener != null) {
                BuildProgressWindow window = this.listener;
                new StringBuilder("Completed on ").append(info).toString();
                window.updateJob(job);
            }
        }
    }

    @Override
    public final boolean isAborted() {
        return this.aborted;
    }

    @Override
    public final BuilderOptions getOptions() {
        return this.options;
    }

    @Override
    public final boolean shouldSkip() {
        if (!this.failed && !this.aborted) {
            return false;
        }
        return true;
    }

    public final synchronized void setOutputHandler(XmlReport outputHandler) {
        this.outputHandler = outputHandler;
    }

    public final int getRunningCount() {
        return 0;
    }

    /**
     * Aborts only if the build is still running. The window reference is dropped either way, so
     * later callbacks skip window updates.
     */
    public final void cancel() {
        if (!this.isFinished()) {
            this.abort("Build Cancelled");
        }
        this.listener = null;
    }

    public final Project getProject() {
        return this.project;
    }

    /**
     * Project and configuration are stored before the check, so they stay set even when a virtual
     * configuration is rejected.
     */
    public final void setProject(Project project) throws BuildRuleException {
        this.project = project;
        this.configuration = project.getConfiguration();
        if (this.configuration.isVirtual()) {
            throw new BuildRuleException(new StringBuilder("Virtual configuration '").append(this.configuration.getName()).append("' used").toString());
        }
    }

    public final Project getCurrentProject() {
        return this.project;
    }

    public final PrintWriter getVersionsWriter() {
        return this.versionsWriter;
    }

    public final CommandResult getFailure() {
        return this.failure;
    }

    public final JobQueue getJobList() {
        return this.jobs;
    }

    /**
     * Unless aborted, passes the targets to the window and clears the inherited finished flag.
     */
    public final void onTargetsSelected(List list) {
        if (!this.aborted) {
            if (this.listener != null) {
                this.listener.setTargets(list);
            }
            this.finished = false;
        }
    }

    public final Recruiter getDistributor() {
        return this.distributor;
    }

    /**
     * Asks through the window on its own thread and waits for the answer; without a window the
     * answer is false.
     */
    public final boolean askUser(String title, String text) {
        if (this.listener != null) {
            PathMatchTask opener = new PathMatchTask(this, title, text);
            this.listener.runSync(opener);
            return opener.isMatched();
        }
        return false;
    }

    @Override
    public final boolean isDistributed() {
        return this.distributing;
    }

    /**
     * Any non-null selectSource, even an empty one, gives the "Selected targets" wording, although
     * the constructor adds no selector for an empty value.
     */
    public final String getCompleteMessage() {
        if (this.options.getSelectSource() == null) {
            return "Build complete: All targets up-to-date";
        }
        return "Build complete: Selected targets up-to-date";
    }

    /**
     * Selectors take effect in later prepareJobs calls that pass applySelectors as true.
     */
    public final void addSource(FileSelector selector) {
        this.selectSources.add(selector);
    }

    /**
     * Shared result for cancelled runs; its code 1001 is the same code abort records.
     */
    public static final CommandResult CANCELLED_RESULT = new CommandResult(1001, "Build Cancelled");
}
