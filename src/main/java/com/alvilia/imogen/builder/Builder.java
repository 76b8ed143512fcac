/*
 * Drives one build session. The constructor fills an ordered task list and, depending on
 * BuilderOptions, sets up worker distribution, a cache-server connection, a progress window and a
 * stdin monitor. runBuild executes the tasks in list order and stops at the first error message or
 * at cancellation, while queueJobs splices job-related tasks into the list after a given task.
 * While jobs run, the job callbacks update the window, the error list and the counters, and
 * waitForCompletion polls every three seconds, calling checkResources until the session is
 * finished. shutdown releases the network parts and the worker pool, then saves the workspace.
 */
package com.alvilia.imogen.builder;

import com.alvilia.collect.AddressUtils;
import com.alvilia.collect.PathUtils;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.ImogenProperties;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.NamedValue2;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.export.BuildTask;
import com.alvilia.imogen.builder.export.CacheCheckTask;
import com.alvilia.imogen.builder.export.CalculateDependenciesTask;
import com.alvilia.imogen.builder.export.CheckCacheTask;
import com.alvilia.imogen.builder.export.CurrentTaskHolder;
import com.alvilia.imogen.builder.export.FillCacheTask;
import com.alvilia.imogen.builder.export.JobExecutor;
import com.alvilia.imogen.builder.export.ParseFilesTask;
import com.alvilia.imogen.builder.export.SlaveVersionChecker;
import com.alvilia.imogen.builder.export.SolutionExporter;
import com.alvilia.imogen.builder.export.TrimJobsTask;
import com.alvilia.imogen.builder.export.VersionLister;
import com.alvilia.imogen.builder.export.WriteBuildScriptTask;
import com.alvilia.imogen.builder.export.ZeroLengthFileDeleter;
import com.alvilia.imogen.builder.dependencies.BuildProgressWindow;
import com.alvilia.imogen.builder.browser.FolderTree;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.jobs.JobList;
import com.alvilia.imogen.builder.net.MulticastSender;
import com.alvilia.imogen.builder.net.ReplyMessage;
import com.alvilia.imogen.builder.report.ReportBuilder;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.builder.slaves.WorkerFinder;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.BuildException;
import com.alvilia.imogen.exceptions.TaskException;
import com.alvilia.imogen.exceptions.WrappedBuildException;
import com.alvilia.imogen.scanners.ReferenceScanner;
import com.alvilia.imogen.utils.BugReporter;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.SystemInfo;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class Builder extends BuildSession implements Browsable {

    /**
     * Assigned only by setProject; toString, browse and collectTools dereference project or
     * configuration, so setProject must run before them.
     */
    private Project project;
    private Configuration configuration;
    /**
     * Ordered task list that runBuild walks by index, so tasks inserted after the current one
     * while the build runs are still reached.
     */
    private CurrentTaskHolder tasks;
    /**
     * Remains null when distribution is off, failed to start or was shut down; every use checks
     * for null first.
     */
    private WorkerFinder distributor;
    /**
     * Package-visible so that WindowErrorLogger can send output lines to it; finish sets it to
     * null, and the callbacks then skip window updates.
     */
    BuildProgressWindow window;
    /**
     * Volatile because cancel can be called from the stdin monitor thread while the build thread
     * and the job callbacks read it.
     */
    private volatile boolean cancelled;
    /**
     * Set only when a job that is not flagged fails and ignore-fail is off; isCancelled combines
     * it with cancelled.
     */
    private boolean buildFailed;
    /**
     * Counts only the jobs that completed on a local worker.
     */
    private int completedJobs;
    private BuildTimer progressListener;
    private ReportBuilder jobListener;
    private PrintWriter jobLog;
    /**
     * Messages gathered by recordError; under ignore-fail, a non-empty list lets checkResources
     * end the session once nothing is running.
     */
    private StringList errors;
    private PrintWriter versionsLog;
    /**
     * False only after the WorkerFinder could not be created; isRunning reports this value.
     */
    private boolean distributionEnabled;
    /**
     * Makes the local tool compatibility check in checkResources run once, and only when
     * distribution is disabled.
     */
    private boolean toolsChecked;
    private SystemInfo systemInfo;
    /**
     * Starts at zero, so the first checkResources call saves versions right away.
     */
    private long lastMaintenance;
    private long startTime = System.currentTimeMillis();
    private StdInMonitor stdinMonitor;
    /**
     * Set by startTimeout only when a timeout option is given; runBuild cancels it in its finally
     * block.
     */
    private Action timeoutCallback;

    /**
     * Registers the initial tasks in execution order: the optional slave check, parsing, the
     * optional zero-length delete, the export and the build-script task. A desc of exactly
     * "Cleaning" skips the distribution and cache setup.
     */
    public Builder(final Workspace workspace, final NamePair configAndProject, final BuilderOptions options, final BuildTimer progressListener, final String desc) {
        super(workspace, options);
        tasks = new CurrentTaskHolder();
        systemInfo = Platform.getNativeLib();
        XmlProcessor.setGlobalBasePath(options.getTeam());

        Logger2.getInstance().print(desc + " " + configAndProject.toString());

        // The slave version check is queued only when distributing, and it is queued first so it
        // runs before parsing.
        if (!options.isNoDistribute() && options.isCheckSlave()) {
            addTask(new SlaveVersionChecker());
        }

        // parse files
        addTask(new ParseFilesTask(configAndProject));
        if (options.isDeleteZeroLength()) {
            addTask(new ZeroLengthFileDeleter());
        }
        if (options.isExport()) {
            addTask(new SolutionExporter());
        }

        if (options.getBuildScript() != null) {
            addTask(new WriteBuildScriptTask(options.getBuildScript()));
        }

        // Set before any task runs, so the parse task already uses the strictness option.
        ReferenceScanner.setStrict(options.isStrictReferences());
        distributionEnabled = true;
        cancelled = false;
        buildFailed = false;
        jobListener = null;
        errors = new StringList();

        this.progressListener = progressListener;

        if (!desc.equals("Cleaning")) {

            if (distributor == null && !options.isNoDistribute()) {
                try {
                    // On an IOException distribution is dropped for the whole session: isRunning
                    // turns false, checkResources then checks local tools once, and preferRemote
                    // is cleared so nothing later asks for remote workers.
                    distributor = new WorkerFinder(workerPool, options.getWorkerFinderOptions());
                } catch (IOException error) {
                    broadcastMessage("Distribution disabled: " + error.getMessage());
                    distributionEnabled = false;
                    toolsChecked = false;
                    options.setPreferRemote(false);
                }
            }

            if (options.getCache() != null) {
                try {
                    // currentJob holds the cache-server connection that getCurrentJob and
                    // disconnectCache use. If the connection fails it is not assigned, and the
                    // build continues with only a warning or a stack trace.
                    currentJob = new ServerConnection(options.getCache());
                    System.out.println("- Connecting to: " + currentJob + " -");
                } catch (UnknownHostException error) {
                    Logger2.getInstance().warn("Could not connect to cache server '" + options.getCache() + "': Unknown host");
                } catch (ConnectException error) {
                    Logger2.getInstance().warn("Could not connect to cache server '" + options.getCache() + "': " + error.getMessage());
                } catch (IOException error) {
                    error.printStackTrace();
                }
            }
        }

        // Both --window and --analyse need the SWT window; if its classes are missing, the process
        // exits at once with a fixed code.
        if (options.getWindow() || options.isAnalyse()) {
            try {
                window = new BuildProgressWindow(this, desc + " " + PathUtils.baseName(configAndProject.getFirst()) + ", " + configAndProject.getSecond() + " - Imogen " + ImogenProperties.VERSION,
                    configAndProject.getFirst(), options.getWiki());
            } catch (NoClassDefFoundError error) {
                System.out.println("--window and --analyse requires SWT to function: " + error);
                System.exit(667);
            }
        }

        if (options.isStdinMonitor()) {
            // The monitor starts its own reading thread in its constructor.
            stdinMonitor = new StdInMonitor(this);
        }

        // This broadcast is skipped in analyse mode.
        if (!options.isAnalyse()) {
            MulticastSender.broadcast(new ReplyMessage(1364416513));
        }

        XmlProcessor.clearCache();
    }

    /**
     * Closes the connection and clears it so getCurrentJob returns null afterwards; a second call
     * does nothing.
     */
    public void disconnectCache() {
        if (currentJob != null) {
            currentJob.close();
            currentJob = null;
        }
    }

    public void shutdown() {
        // The job queue stops first so no job is handed to workers that are about to close; the
        // workspace is saved only after all network parts are down.
        jobQueue.stop();

        if (distributor != null) {
            distributor.close();
        }

        if (stdinMonitor != null) {
            stdinMonitor.requestStop();
        }

        if (distributor != null) {
            distributor.stopListening();
            distributor = null;
        }

        if (workerPool != null) {
            workerPool.shutdown();
            workerPool = null;
        }

        MulticastSender.broadcast(new ReplyMessage(1364416515));
        workspace.saveWorkspace();
    }

    public void addTask(final BuildTask task) {
        // Appends at the end; runBuild re-reads the size on each loop, so a task added during the
        // run still executes.
        tasks.addObservable(task);
    }

    /**
     * Inserts a new task after another one
     */
    public void addTaskAfter(final BuildTask task, final BuildTask taskAfter) {
        // Inserts at the next index, so the new task runs before whatever used to follow
        // taskAfter.
        final int index = tasks.indexOf(taskAfter);
        tasks.insertObservable(index + 1, task);
    }

    /**
     * Queues the tasks which build the given jobs, after another task
     */
    public void queueJobs(JobList jobs, final BuildTask taskAfter, final boolean buildOnlySelectedOption) throws BuildException {
        // Filtering applies only when it is requested and a non-empty source path is configured;
        // otherwise every job is kept.
        if (buildOnlySelectedOption) {
            String source = options.getSelectSource();
            if (source != null && source.length() > 0) {
                /*
                 *    A source file is selected, so only the jobs which that file is involved in are kept
                 */
                Resource file = workspace.getFile(source.replace('\\', '/'));
                // Backslashes were turned into forward slashes for the lookup, e.g. "src\a.c"
                // becomes "src/a.c"; no match means the file is not in this build.
                if (file == null) {
                    throw new BuildException("The file '" + source + "' is not used in this build");
                } else {
                    file.setTimestamp(System.currentTimeMillis());
                    JobList selected = new JobList(jobs.getName() + " (Filtered)");
                    // First pass keeps jobs that name the file as a direct input, compared by
                    // identity (==); the break adds each job at most once.
                    for (BuildJob job : jobs) {
                        for (NamedValue2 input : job.getInputs()) {
                            if (input.getValue() == file) {
                                selected.add(job);
                                break;
                            }
                        }
                    }

                    // Only when no job takes the file directly are the full dependency sets
                    // searched; if those also miss it, the build is rejected.
                    if (selected.isEmpty()) {
                        // no direct inputs to jobs, search rest of dependency tree
                        for (BuildJob job : jobs) {
                            if (job.collectDependencies().contains(file)) {
                                selected.add(job);
                            }
                        }

                        if (selected.isEmpty()) {
                            throw new BuildException("The source file '" + source + "' is not an input to any jobs in this build");
                        }
                    }

                    jobs = selected;
                }
            }
        }

        // Resulting order: dependency calculation, optional version listing, optional cache fill,
        // cache check plus trim, then the executor.
        List<BuildTask> newTasks = new LinkedList<BuildTask>();
        if (!jobs.isEmpty()) { // if there's no jobs, there's no point in setting up all this
            newTasks.add(new CalculateDependenciesTask(jobs));

            if (options.getListVersions() != null) {
                newTasks.add(new VersionLister(jobs));
            }

            if (options.getCache() != null) {
                // Refresh fills the cache and skips the check and trim, so JobExecutor receives
                // the whole job list.
                if (options.isFillCache() || options.isRefreshCache()) {
                    newTasks.add(new FillCacheTask(jobs));
                }

                if (!options.isRefreshCache()) {   // Refresh mode overrides normal jobs
                    // The trim task is created first because CheckCacheTask takes it as an
                    // argument; it is queued after the check. The CacheCheckTask argument is null
                    // unless check-cache is on.
                    TrimJobsTask trim = new TrimJobsTask(jobs);
                    CacheCheckTask cacheCheck = options.isCheckCache() ? new CacheCheckTask() : null;
                    newTasks.add(new CheckCacheTask(jobs, trim, cacheCheck));
                    newTasks.add(trim);
                }
            }

            newTasks.add(new JobExecutor(jobs));
        }

        // The whole block goes in directly after taskAfter in order, e.g. [Parse, X, Y] with
        // taskAfter X becomes [Parse, X, CalculateDependencies, ..., JobExecutor, Y]; an empty job
        // list inserts nothing.
        tasks.addAll(tasks.indexOf(taskAfter) + 1, newTasks);
    }

    /**
     * Runs the build
     *
     * @return null for no errors, an error message if the build failed
     */
    public String runBuild() {
        try {
            // An invalid timeout returns before any log is opened; the finally block still runs.
            String error = startTimeout();
            if (error != null) {
                return error;
            }

            // A failure to open the log only warns; jobLog stays null and onJobCompleted then
            // writes nothing.
            if (options.getJobLog() != null) {
                try {
                    jobLog = new PrintWriter(new FileWriter(options.getJobLog()));
                } catch (IOException error2) {
                    Logger2.getInstance().warn(
                        "Failed to open '" + options.getJobLog() + "': " + error2.toString());
                }
            }

            if (options.getListVersions() != null) {
                try {
                    // On failure versionsLog stays null, which getVersionsLog then returns.
                    versionsLog = new PrintWriter(new FileWriter(options.getListVersions()));
                } catch (IOException error2) {
                    System.err.println("Failed to open " + options.getListVersions() + ": " + error2.getMessage());
                    versionsLog = null;
                }
            }

            // The size is read on every pass, so tasks that queueJobs adds during execution run in
            // this same loop.
            for (int i = 0; i < tasks.size(); i++) {
                final BuildTask task = (BuildTask) tasks.get(i);
                // Tasks whose shouldRun is false are skipped without timing, markDone or a status
                // change.
                if (task.shouldRun()) {
                    tasks.setCurrent(task);
                    if (window != null) {
                        window.setStatus(task.toString());
                        window.setProgress(0);
                    }
                    // This local shadows the startTime field; it times only this task, in
                    // nanoseconds, for progressListener.
                    final long startTime = System.nanoTime();
                    try {
                        error = task.execute(this);
                    } catch (BuildException error2) {
                        error = error2.getMessage();
                        // Adds "Error: " unless the message already begins with "error" in any
                        // case, e.g. "Missing file" becomes "Error: Missing file" while "ERROR: x"
                        // is kept.
                        if (!error.regionMatches(true, 0, "error", 0, 5)) {
                            error = "Error: " + error;
                        }
                    } catch (TaskException error2) {
                        error = error2.getMessage();
                        if (!error.regionMatches(true, 0, "error", 0, 5)) {
                            error = "Error: " + error;
                        }
                    } catch (WrappedBuildException error2) {
                        error2.printStackTrace();
                        error = "Internal Error Whilst " + task + ": " + error2
                            + "\nThis is probably a bug - please report to build-bugs@mail.example,\n"
                            + "or file a bug report to http://bugs.example/tracker";
                        BugReporter.report(error2);
                    } catch (Throwable error2) {
                        error2.printStackTrace();
                        error = "Internal Error Whilst " + task + ": " + error2;
                        BugReporter.report(error2);
                    }

                    if (progressListener != null) {
                        progressListener.record(task.toString(), System.nanoTime() - startTime);
                    }

                    // The task is marked done whether or not it failed.
                    task.markDone(true);

                    // The first error ends the run and is stored on the failing task; cancellation
                    // is checked only after a task finishes without error.
                    if (error != null) {
                        task.setMessage(error);
                        return error;
                    } else if (cancelled) {
                        return "Build Cancelled";
                    }
                }
            }

            return null;
        } finally {
            // Closes the logs and cancels the timeout, so TimeoutAbort cannot end the process
            // after the build has returned.
            closeVersionsLog();
            closeJobLog();

            if (timeoutCallback != null) {
                TimeoutManager.getInstance().cancel(timeoutCallback);
            }
        }
    }

    /**
     * A duration that TimeoutManager.schedule rejects (not positive, or over one day) throws
     * IllegalArgumentException, which is not caught here. The build thread is captured so
     * TimeoutAbort can print its stack.
     */
    private String startTimeout() {
        if (options.getTimeout() != null) {
            try {
                final Thread main = Thread.currentThread();
                final long time = BuildTool.parseDuration(options.getTimeout());
                timeoutCallback = new TimeoutAbort(this, main);

                TimeoutManager.getInstance().schedule(timeoutCallback, time);
            } catch (LocatedException e) {
                return "Error: Couldn't set timeout, " + e;
            }
        }

        return null;
    }

    /**
     * Checks that resources are enough such that the build can continue
     */
    public void checkResources() {
        // waitForCompletion calls this on each loop iteration while the session is unfinished.
        final long now = System.currentTimeMillis();

        if (systemInfo != null) {
            try {
                long available = systemInfo.getFreeDiskSpace(workspace.getWorkspacePath());
                // Converts megabytes to bytes, e.g. 500 gives 524,288,000.
                long minimum = options.getMinimumFreeDiskSpaceMB() * 1024L * 1024;

                if (available < minimum) {
                    recordError("Aborting due to low disk space (" + AddressUtils.formatSize(available) + " free, " + AddressUtils.formatSize(minimum) + " required)");
                    signalFinished();
                }
            } catch (UnsatisfiedLinkError ex) {   // unable to aquire disk size, so ignore checking it
                ex.printStackTrace();
            }
        }

        // Tells the distributor which tool sets the local queue still needs.
        if (distributor != null && jobQueue.hasLocalJobs()) {
            Set tools = jobQueue.getLocalJobs();
            if (distributor != null) {
                distributor.setToolSets(tools);
            }
        }

        // Saves versions at most once every five minutes (300000 ms).
        if (now - lastMaintenance > 5 * 60 * 1000) {
            workspace.saveVersions();
            lastMaintenance = now;
        }

        if (!distributionEnabled && !toolsChecked) {
            for (ToolPackage tool : (Set<ToolPackage>) jobQueue.getLocalJobs()) {
                if (!tool.isCompatible()) {
                    recordError("The tool set '" + tool.getName() + "' is not installed - " + tool.getCompatibilityMessage());
                }
            }

            toolsChecked = true;
        }

        // Warns when nothing has happened for ten seconds but startable jobs remain; resetting
        // lastActivity spaces the next warning another ten seconds apart.
        if (jobQueue.getLastActivity() + 10 * 1000 < now && jobQueue.hasStartableJobs()) {
            Set needed = jobQueue.getLocalJobs();
            StringList toolNames = new StringList();
            for (Object element : needed) {
                ToolPackage tool = (ToolPackage) element;
                toolNames.add(tool.toString());
            }
            Logger2.getInstance().warn("Jobs stalled waiting for " + toolNames.join(", ")
                + " tools");
            jobQueue.setLastActivity(now);   // so that next warning is not after 1ms
        }

        // Under ignore-fail, once errors exist and nothing is running, the session ends only if no
        // runnable jobs remain.
        if (options.isIgnoreFail() && !errors.isEmpty() && jobQueue.getRunningCount() == 0) {
            finished = !jobQueue.hasRunnableJobs();
        }
    }

    private void closeVersionsLog() {
        // Clearing the field makes a repeat call do nothing.
        if (versionsLog != null) {
            versionsLog.close();
            versionsLog = null;
        }
    }

    private void closeJobLog() {
        // Flushed before closing; clearing the field makes a repeat call do nothing.
        if (jobLog != null) {
            jobLog.flush();
            jobLog.close();
            jobLog = null;
        }
    }

    @Override
    public synchronized void handleJobError(final Worker worker, final Job job,
                    final TtyBuffer buffer) {
        if (cancelled) {
            return;
        }

        // Output is kept on the job only when it is non-empty and keep-job-results is on.
        if (!buffer.isEmpty() && options.isKeepJobResults()) {
            job.setResult(buffer);
        }

        if (window != null || jobListener != null) {
            if (window != null && options.isLogErrorsToWindow() && buffer.failed()) {
                buffer.forEachLine(new WindowErrorLogger(this));
                return;
            }
            if (jobListener != null) {
                jobListener.collectMessage(worker, job, buffer);
                return;
            }
        }

        super.handleJobError(worker, job, buffer);
    }

    @Override
    public String toString() {
        // Needs configuration, which only setProject assigns.
        return workspace.getWorkspacePath() + " - " + configuration.getName();
    }

    public void browse(final BuildSession session, final Collection current) {
        current.add(configuration);
        current.add(project);

        current.add(workspace);
        current.add(new FolderTree(workspace));
    }

    /**
     * Gets the project together with the projects it collects
     */
    public Set collectTools() {
        // The HashSet drops duplicates among the project and the projects it collects.
        final HashSet tools = new HashSet();
        tools.add(project);
        project.collectProjects(tools);
        return tools;
    }

    public BuildProgressWindow getWindow() {
        return window;
    }

    /**
     * Waits for the jobs to finish, checking resources in between
     */
    public void waitForCompletion() {
        // Each wait lasts at most three seconds; an interrupt is ignored and the loop just
        // continues. An idle queue ends the loop.
        while (!finished) {
            // Pings coordinators only while local jobs are queued and a distributor exists.
            if (jobQueue.hasQueuedLocal() && distributor != null) {
                distributor.pingCoordinators();
            }

            synchronized (lock) {
                try {
                    lock.wait(1000 * 3);
                } catch (InterruptedException ex) {
                    // this would be silly
                }
            }

            if (jobQueue.isIdle()) {
                finished = true;
            }

            if (!finished) {
                jobQueue.notifyWaiters();
                checkResources();
            }
        }
    }

    /**
     * cancelled is set before recordError, so job callbacks that arrive afterwards return early;
     * signalFinished ends the wait loop. The stdin monitor thread can call this.
     */
    public void cancel() {
        XmlProcessor.lock(true);
        cancelled = true;
        recordError("Build Cancelled");
        signalFinished();
    }

    /**
     * Called when a job is started
     */
    @Override
    public void onJobStarted(final Job job, final Worker worker) {
        if (window != null) {
            String message = "Started on " + worker;

            window.updateJob(job);
        }
    }

    /**
     * Called when a job should be retried by a different Worker
     */
    @Override
    public void onJobRetry(final Job job) {
        if (window != null) {
            // The status string is built but only updateJob is passed on.
            final String status = job.getExecutor() == null ? "I/O Error" : "Failed on " + job.getExecutor();
            window.updateJob(job);
        }

        // Releases the job back to the queue and marks it inactive so that another worker can take
        // it.
        jobQueue.release(job);
        job.setActive(false);
    }

    private void recordError(final String message) {
        // Without ignore-fail any error ends the session; with it, the session ends only when no
        // runnable jobs remain, or when that query itself fails.
        errors.add(message);

        if (!options.isIgnoreFail()) {
            signalFinished();
        } else {
            try {
                if (jobQueue.hasRunnableJobs()) {
                    return;
                }

                signalFinished();
            } catch (BuildException error) {
                error.printStackTrace();
                signalFinished();  // something went wrong in the query, so stop the build anyway
            }
        }
    }

    /**
     * Called when a job has failed
     */
    @Override
    public void onJobFailed(final Job job, final Worker worker, final TtyBuffer buffer) {
        if (cancelled) {
            return;
        }

        // Flagged jobs are neither recorded as errors nor counted as a build failure.
        if (!job.isFlagged()) {
            recordError(job + " failed");
        }

        if (!job.isFlagged() && !options.isIgnoreFail()) {
            buildFailed = true;
        }

        jobQueue.markFailed(job);

        if (window != null) {
            String timings = "Failed on " + worker;
            window.updateJob(job);   // mark as failed
            if (options.isAnalyseErrors() && !buffer.isAborted()) {
                window.analyseError(job, worker, buffer);
            }
        }
    }

    /**
     * Called to signal success of a job
     */
    @Override
    public boolean onJobCompleted(final Worker worker, final Job job) {
        // Returns false once cancelled and ignores the result; otherwise progress is set from the
        // queue's finished count.
        if (cancelled) {
            return false;
        }

        if (jobLog != null) {
            jobLog.println(job.getLabel() + " on " + job.getLockName(worker));
        }

        jobQueue.markFailed(job);

        if (worker.isLocal()) {
            completedJobs++;
        }

        setProgress(jobQueue.getFinishedCount());

        if (window != null) {
            String timings = "Completed on " + worker;
            window.updateJob(job);
        }

        return true;
    }

    public boolean isCancelled2() {
        return cancelled;
    }

    @Override
    public ServerConnection getCurrentJob() {
        return currentJob;
    }

    @Override
    public BuilderOptions getOptions() {
        return options;
    }

    /**
     * True once a job has failed or the build was cancelled
     */
    @Override
    public boolean isCancelled() {
        return buildFailed || cancelled;
    }

    public synchronized void setJobListener(ReportBuilder jobListener) {
        this.jobListener = jobListener;
    }

    public void finish() {
        // Cancels only if the session is still running, then drops the window reference.
        if (!finished) {
            cancel();
        }

        window = null;
    }

    public Project getProject3() {
        return project;
    }

    public void setProject(final Project project) throws BuildException {
        // Both fields are assigned before the virtual check, so they remain set even when the
        // exception is thrown.
        this.project = project;
        this.configuration = project.getConfiguration();
        if (configuration.isVirtual()) {
            throw new BuildException("Virtual configuration '" + configuration.getName() + "' used");
        }
    }

    public Project getProjectConfig() {
        return project;
    }

    /**
     * Gets the versions log, if one is open
     */
    public PrintWriter getVersionsLog() {
        return versionsLog;
    }

    public StringList getErrors() {
        return errors;
    }

    public CurrentTaskHolder getTasks() {
        return tasks;
    }

    public void addJobs(final JobList jobs) {
        if (window != null) {
            window.addJobs(jobs);
        }

        // Resetting finished makes waitForCompletion loop again for the added jobs.
        finished = false;
    }

    public WorkerFinder getDistributor() {
        return distributor;
    }

    /**
     * Returns the total time this session has been running
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    public boolean prompt(final String title, final String text) {
        // Without a window there is no way to ask, so the answer is false.
        if (window == null) {
            return false;
        }

        final FileCheckTask task = new FileCheckTask(this, title, text);
        window.showPrompt(task);

        return task.isMatched();
    }

    @Override
    public boolean isRunning() {
        return distributionEnabled;
    }
}
