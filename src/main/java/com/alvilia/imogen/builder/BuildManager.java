/*
 * Coordinates one build: the constructor creates a JobScheduler and a WorkerPool and hands each
 * this manager. Finished job results come in through reportResult, which uses the options, the
 * logger's quiet mode and the job's output mode to decide what gets logged. Messages, progress and
 * status go to the registered listeners, and plain messages go to the logger only when no listener
 * is registered. markFinished fixes the end time and wakes threads waiting on the lock, after
 * which getElapsedTime stops growing. Subclasses can override the do-nothing hooks and the
 * shouldSkip, isAborted and isDistributed flags.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.ThreadMode;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.WorkerPool;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuildManager
{
    protected WorkerPool pool;
    protected JobScheduler scheduler;
    protected Workspace context;
    /**
     * A copy-on-write list lets the notify loops iterate while another thread adds or removes a
     * listener without a ConcurrentModificationException; each change copies the array.
     */
    protected List listeners;
    /**
     * Volatile, so isFinished and getElapsedTime see the write made by markFinished from other
     * threads without taking the lock.
     */
    protected volatile boolean finished;
    protected Object lock;
    protected BuilderOptions options;

    /**
     * Creates a new BuildManager.
     */
    public BuildManager(Workspace context, BuilderOptions options)
    {
        if (options.isPreferRemote())
        {
            Logger2.getInstance().warn("'Prefer remote' set, will not build " + "distributable jobs locally");
        }

        if (GlobalOptions.getInstance().isLocal())
        {
            Logger2.getInstance().warn("'Local' set, will only send jobs across localhost");
        }

        this.context = context;
        this.options = options;
        this.listeners = new CopyOnWriteArrayList();
        this.finished = false;
        lock = new Object();

        // Created after the fields above are set, because both receive this manager while it is
        // still being constructed, and the pool is sized from options.getNumWorkers().
        scheduler = new JobScheduler(this);
        pool = new WorkerPool(this, options.getNumWorkers());
    }

    public final void addListener(BuildListener listener)
    {
        listeners.add(listener);
    }

    public final void removeListener(BuildListener listener)
    {
        listeners.remove(listener);
    }

    public final Workspace getContext()
    {
        return context;
    }

    public BuilderOptions getOptions()
    {
        return options;
    }

    /**
     * Synchronized, so output from jobs finishing together is not interleaved. The checks run in
     * order: shouldSkip drops everything, then a zero return code is dropped when checking the
     * cache or when the logger is quiet, so failures are still reported in both modes.
     */
    public synchronized void reportResult(BuildInfo info, BuildJob task, CommandResult result)
    {
        if (shouldSkip())
        {
            return;
        }

        if (options.isCheckCache() && result.getReturnCode() == 0)
        {
            return;
        }

        final Logger2 logger = Logger2.getInstance();

        if (logger.getOptions().isQuiet() && result.getReturnCode() == 0)
        {
            return;
        }

        String location = "";

        // With no BuildInfo the location stays empty; single-thread jobs name the worker's host by
        // its short name and other jobs name the slot.
        if (info != null)
        {
            if (task.getThreadMode() == ThreadMode.SINGLE_THREAD)
            {
                location = " on " + info.getWorker().getHost().getShortName();
            }
            else
            {
                location = " on " + info.getName();
            }
        }

        // Failures never fall through to the success output below: trivial ones are dropped, empty
        // or ignored output gets one line with the code, e.g. "<task> on <host> failed, the return
        // code was 2", and otherwise a header ending in a colon comes before the error text.
        if (result.failed())
        {
            if (result.wasTrivialError())
            {
                // Something trivial went wrong
                return;
            }
            else if (result.isOutputEmpty() || task.getOutputMode() == TtyMode.Ignore)
            {
                logFailure(task, location, ", the return code was " + result.getReturnCode());

                return;
            }
            else
            {
                logFailure(task, location, ":");

                result.writeError(logger);

                return;
            }
        }

        // Output the results unless the output is empty or we are suppressing output
        if (!result.isOutputEmpty() && task.getOutputMode() != TtyMode.Ignore && task.getOutputMode() != TtyMode.Suppress)
        {
            // Report mode passes each output line to a DelegatingLineHandler bound to this manager
            // and prints no header; other modes log "<task><location>:" and then the raw output.
            if (task.getOutputMode() == TtyMode.Report)
            {
                result.forEachLine(new DelegatingLineHandler(this));
            }
            else
            {
                logger.log(task.toString() + location + ":");

                result.writeOutput(logger);
            }
        }
    }

    /**
     * Verbose mode puts the job label after the location and adds the job key as the command text
     * on a second line.
     */
    private void logFailure(BuildJob task, String location, String reason)
    {
        final Logger2 logger = Logger2.getInstance();

        if (options.isVerboseErrors())
        {
            String labelText = task.getLabel();

            logger.logPlain(task + location + labelText + " failed" + reason);
            logger.logPlain("The command was:\n" + task.getKey());
        }
        else
        {
            logger.logPlain(task + location + " failed" + reason);
        }
    }

    /**
     * Does nothing while checking the cache. With no listeners the message goes to the logger;
     * with listeners it goes only to them and not to the logger.
     */
    public void logMessage(String message)
    {
        if (options.isCheckCache())
        {
            return;
        }

        if (listeners.size() == 0)
        {
            Logger2.getInstance().log(message);
        }
        else
        {
            for (Iterator i = listeners.iterator(); i.hasNext();)
            {
                BuildListener listener =(BuildListener) i.next();
                listener.onOutput(message);
            }
        }
    }

    /**
     * Only setProgressTotal and setProgress write these, and neither takes a lock.
     */
    private int progress;
    private int progressTotal;

    /**
     * Starts a new count: progress returns to 0, and each listener gets a zero progress before the
     * new total.
     */
    public final void setProgressTotal(int total)
    {
        progressTotal = total;
        progress = 0;

        for (Iterator i = listeners.iterator(); i.hasNext();)
        {
            BuildListener listener =(BuildListener) i.next();
            listener.onProgress(0);
            listener.onStart(total);
        }
    }

    /**
     * Clamps to the total: with a total of 10, setProgress(12) stores and reports 10. Values below
     * zero are not clamped.
     */
    public final void setProgress(int progress)
    {
        if (progress > progressTotal)
        {
            progress = progressTotal;
        }

        this.progress = progress;

        for (Iterator i = listeners.iterator(); i.hasNext();)
        {
            BuildListener listener =(BuildListener) i.next();
            listener.onProgress(progress);
        }
    }

    /**
     * Once progress reaches the total, further calls keep reporting the total.
     */
    public final void incrementProgress()
    {
        setProgress(progress + 1);
    }

    /**
     * Sends the status text to each listener; with none registered it is dropped.
     */
    public final void notifyStatus(String status)
    {
        for (Iterator i = listeners.iterator(); i.hasNext();)
        {
            BuildListener listener =(BuildListener) i.next();
            listener.onError(status);
        }
    }

    // Hooks for subclasses; the base implementation does nothing.

    public void onJobStarted(BuildJob task, BuildInfo target)
    {
    }

    public void onJobFailed(BuildJob task, BuildInfo info, CommandResult result)
    {
    }

    public void onJobRetry(BuildJob job)
    {
    }

    public void onJobFinished(BuildInfo info, BuildJob task)
    {
    }

    public boolean isAborted()
    {
        return false;
    }

    /**
     * The base class returns false; a subclass returning true makes reportResult ignore every
     * result.
     */
    public boolean shouldSkip()
    {
        return false;
    }

    public final JobScheduler getScheduler()
    {
        return scheduler;
    }

    /**
     * endTime is written before the volatile finished flag, so a thread that reads finished as
     * true also sees endTime; notifyAll wakes threads waiting on lock.
     */
    public final void markFinished()
    {
        synchronized (lock)
        {
            endTime = System.currentTimeMillis();
            finished = true;

            lock.notifyAll();
        }
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final WorkerPool getWorkerPool()
    {
        return pool;
    }

    public boolean isDistributed()
    {
        return false;
    }

    /**
     * Set when the manager object is created.
     */
    private long startTime = System.currentTimeMillis();
    private long endTime;

    /**
     * Before markFinished the value keeps growing against the current time; afterwards it stays
     * fixed at endTime minus startTime.
     */
    public final long getElapsedTime()
    {
        if (!finished)
        {
            return System.currentTimeMillis() - startTime;
        }
        return endTime - startTime;
    }
}
