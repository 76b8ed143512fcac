/*
 * Coordinates a build: it holds the workspace and options, creates the job manager and worker
 * pool, and passes messages, errors and progress on to registered listeners. Job results go
 * through reportResult, which uses the cancel state, the cache-check and quiet options, the error
 * code and the job's report level to decide whether and how to print. The job hooks, allowsJob,
 * isCancelled and isRunning do nothing or return fixed values here, and since neither the class
 * nor they are final, subclasses can override them. signalFinished marks the session done under a
 * shared lock and wakes the threads waiting on it.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.Application;
import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.ThreadMode;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.builder.slaves.WorkerPool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuildSession {
	// The project we're building
	protected Workspace workspace;
	
	// The options for this build
	protected BuilderOptions options;
	
	// Our workers
	protected WorkerPool workerPool;
	
	// The job we're currently running
	protected ServerConnection currentJob;
	
	// The job queue
	protected JobManager jobQueue;
	
	// Our listeners
	private List listeners;
	
	protected boolean finished;
	protected Object lock;
	
	private int progress;
	private int progressMax;
	
	public BuildSession(final Workspace workspace, final BuilderOptions options) {
		// These checks only print warnings; they change no fields.
		if (options.isPreferRemote()) {
			Application.getInstance().warn("'Prefer remote' set, will not build distributable jobs locally");
		}
		
		if (GlobalOptions.getInstance().isLocal()) {
			Application.getInstance().warn("'Local' set, will only send jobs across localhost");
		}
		
		this.workspace = workspace;
		this.options   = options;
		
		// A copy-on-write list lets each listener loop iterate over a snapshot, so listeners can
		// be added or removed while messages are being sent.
		this.listeners = new CopyOnWriteArrayList();
		
		this.finished  = false;
		this.lock      = new Object();
		
		// Created last, after the other fields are set, since both receive this session.
		this.jobQueue   = new JobManager(this);
		this.workerPool = new WorkerPool(this, options.getNumWorkers());
	}
	
	public final void addListener(final BuildListener listener) {
		listeners.add(listener);
	}
	
	public final void removeListener(final BuildListener listener) {
		listeners.remove(listener);
	}
	
	public final Workspace getProject() {
		return workspace;
	}
	
	public BuilderOptions getOptions() {
		return options;
	}
	
	/**
	* Print the result of a job, depending on its outcome and report level.
	*/
	public synchronized void reportResult(final Worker tn, final Job job, final TtyBuffer tty) {
		// Checks run in order: a cancelled session prints nothing, then successful results are
		// dropped when checking the cache or running quietly.
		if (isCancelled()) {
			return;
		}
		
		if (options.isCheckCache() && (tty.getErrorCode() == 0)) {
			return;
		}
		
		if ((Application.getInstance().getOptions().isQuiet()) && (tty.getErrorCode() == 0)) {
			return;
		}
		
		String n = "";
		if (tn != null) {
			// Single-threaded jobs show the pool's worker count in place of the worker's name.
			if (job.getThreading() == ThreadMode.SINGLE_THREAD) {
				n = " on " + tn.getPool().getWorkerCount();
			} else {
				n = " on " + tn.getName();
			}
		}
		
		String s = "";
		
		if (tty.failed()) {
			if (tty.isAborted()) {
				// Aborted jobs are not reported
			} else {
				// A failure with no output or an Ignore level prints the return code, e.g. "...
				// failed, the return code was 2"; otherwise the line ends with a colon and the
				// captured output follows.
				if (tty.isEmpty() || (job.getReportLevel() == TtyMode.Ignore)) {
					s = ", the return code was " + tty.getErrorCode();
					printFailure(job, n, s);
					return;
				} else {
					s = ":";
					printFailure(job, n, s);
					tty.printTo(System.out);
					return;
				}
			}
		} else {
			// On success nothing prints for empty output or the Ignore or Suppress levels; Report
			// passes each line to a Log for this session; any other level prints the job and
			// worker suffix, then the whole output.
			if (tty.isEmpty() || (job.getReportLevel() == TtyMode.Ignore) || (job.getReportLevel() == TtyMode.Suppress)) {
				// Nothing to report
			} else if (job.getReportLevel() == TtyMode.Report) {
				tty.forEachLine(new Log(this));
			} else {
				System.out.println(job.toString() + n + ":");
				tty.printTo(System.out);
			}
		}
		
		return;
	}
	
	// Print a failure
	private void printFailure(final Job job, final String n, final String s) {
		// Verbose mode puts the job description between the worker suffix and "failed"; both forms
		// then print the command summary.
		if (options.isVerboseErrors()) {
			final String title = job.getDescription();
			System.out.println(job + n + title + " failed" + s);
		} else {
			System.out.println(job + n + " failed" + s);
		}
		
		System.out.println("The command was:\n" + job.getSummary());
	}
	
	/**
	* Log a message.
	*/
	public void logMessage(final String message) {
		if (options.isCheckCache()) {
			return;
		}
		
		// With no listeners the message goes to the application's print so it is not lost; with
		// listeners, only they receive it.
		if (listeners.size() == 0) {
			Application.getInstance().print(message);
		} else {
			for (Object listener1 : listeners) {
				final BuildListener listener = (BuildListener) listener1;
				listener.onMessage(message);
			}
		}
	}
	
	/**
	* Record some output
	*/
	public final void broadcastMessage(final String message) {
		// Unlike logMessage, this always prints to standard output as well as notifying listeners,
		// and it does not check the cache-check option.
		System.out.println(message);
		
		for (Object listener1 : listeners) {
			final BuildListener listener = (BuildListener) listener1;
			listener.onOutput(message);
		}
	}
	
	public final void setProgressMax(final int max) {
		progressMax = max;
		// Progress is reset, and each listener gets onProgress(0) before onStart(max).
		progress = 0;
		
		for (Object listener1 : listeners) {
			final BuildListener listener = (BuildListener) listener1;
			listener.onProgress(0);
			listener.onStart(max);
		}
	}
	
	public final void setProgress(int done) {
		// Values above the maximum are clamped, e.g. with a maximum of 10, done of 12 reports 10;
		// values below zero are passed through.
		if (done > progressMax) {
			done = progressMax;
		}
		
		progress = done;
		
		for (Object listener1 : listeners) {
			final BuildListener listener = (BuildListener) listener1;
			listener.onProgress(done);
		}
	}
	
	public final void advanceProgress() {
		// Adds one to the last recorded value, so once clamped the progress stays at the maximum.
		final int done = progress + 1;
		setProgress(done);
	}
	
	public final void reportStatus(final String message) {
		for (Object listener1 : listeners) {
			final BuildListener listener = (BuildListener) listener1;
			// Status messages reach listeners through onError.
			listener.onError(message);
		}
	}
	
	/**
	* Get the current job.
	*/
	public ServerConnection getCurrentJob() {
		return currentJob;
	}
	
	/**
	* Called when a job is starting.
	*/
	public void onJobStarted(final Job job, final Worker slave) {
	}
	
	/**
	* Called when a job is queued.
	*/
	public void onJobQueued(final Job job) {
	}
	
	/**
	* Called when a job is finished.
	*/
	public void onJobCompleted(final Job job, final Worker slave, final TtyBuffer tty) {
	}
	
	// By default every job is allowed on every worker
	public boolean allowsJob(final Worker slave, final Job job) {
		return true;
	}
	
	/**
	* Clear a job.
	*/
	public final void clearCurrentJob(final ServerConnection clearJob) {
		// The argument is not examined; the current job becomes null whatever connection is
		// passed.
		currentJob = null;
	}
	
	/**
	* Were we aborted?
	*/
	public boolean isCancelled() {
		return false;
	}
	
	/**
	* Retrieve the job queue.
	*/
	public final JobManager getJobQueue() {
		return jobQueue;
	}
	
	/**
	* Set us to finished.
	*/
	public final void signalFinished() {
		synchronized (lock) {
			// The flag is set while holding the lock, so a thread woken by notifyAll sees it;
			// every thread waiting on the lock is woken.
			finished = true;
			lock.notifyAll();
		}
	}
	
	/**
	* Retrieve the worker pool.
	*/
	public final WorkerPool getWorkerPool() {
		return workerPool;
	}
	
	/**
	* Are we running?
	*/
	public boolean isRunning() {
		return false;
	}
}
