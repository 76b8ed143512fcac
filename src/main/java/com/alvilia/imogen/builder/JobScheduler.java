package com.alvilia.imogen.builder;

import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.error.BuildRuleException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Tracks queued, pending, running and failed jobs and hands jobs to workers. Synchronized methods
 * guard the sets; idle workers wait on waitLock instead of the scheduler's monitor, so waiting
 * does not block scheduling.
 */
public final class JobScheduler
{
    private BuildInfo finishingSlot;

    public JobScheduler(BuildManager owner)
    {
        this.owner = owner;

        waitLock = new Object();

        reset();
    }

    public final void reset()
    {
        distributableQueue = new JobPool(owner);
        localOnlyQueue = new JobPool(owner);

        pending = new LinkedHashSet();
        running = new HashSet();
        failed = new HashSet();

        lastActive = System.currentTimeMillis();
    }

    /**
     * Returns null while paused, while finishJob is handling this worker, or when its host is
     * busy. Local slots try the local-only queue first.
     */
    public final synchronized BuildJob getNextTask(BuildInfo info)
    {
        BuildJob task = null;

        if (paused || finishingSlot == info)
        {
            // nothing to do
            task = null;
        }
        else if (info.getWorker().isBusy())
        {
            // A busy host records when the worker started waiting and returns at once, skipping
            // the assign below.
            info.setLastActivity(System.currentTimeMillis());

            return null;
        }
        else
        {
            // localOnlyQueue holds the jobs that must stay on this machine (Never, and Cautious
            // ones whose tools are installed, see dispatch); only local slots take them. Remote
            // slots take only from distributableQueue.
            if (info.isLocal())
            {
                task = localOnlyQueue.takeJob(info);
            }

            // only check distributable queue if no remote support or if we are NOT enforcing
            // remote only.
            if (task == null && (!info.isLocal() || !owner.getOptions().isPreferRemote()))
            {
                task = distributableQueue.takeJob(info);
            }

            if (task != null)
            {
                running.add(task);
                pending.remove(task);

                task.onTargetPrepared(info);
            }
        }

        if (task != null)
        {
            info.getWorker().jobStarted(task);

            lastActive = System.currentTimeMillis();
        }

        return task;
    }

    private synchronized void submit(BuildJob task) throws BuildRuleException
    {
        // Verification runs before onStart, so a job that throws BuildRuleException is never
        // queued; within submitAll, jobs earlier in the list stay queued and later ones are not
        // submitted.
        task.verify(owner);
        task.onStart();

        dispatch(task, false);
    }

    public final synchronized void submitAll(List tasks) throws BuildRuleException
    {
        for (Iterator i = tasks.iterator(); i.hasNext();)
        {
            BuildJob task = (BuildJob)i.next();

            submit(task);
        }
    }

    private void dispatch(BuildJob task, boolean retry)
    {
        // Never goes to the local-only queue, Prefer to the distributable one, and Cautious to the
        // local-only queue only when the job is required. A null config throws NullPointerException.
        switch (task.getConfig())
        {
        case Never:
            localOnlyQueue.addJob(task, retry);

            break;

        case Cautious:
            if (task.isRequired())
            {
                localOnlyQueue.addJob(task, retry);
            }
            else
            {
                distributableQueue.addJob(task, retry);
            }

            break;

        case Prefer:
            distributableQueue.addJob(task, retry);

            break;
        }

        // Every dispatched job, including a retry, is marked pending.
        pending.add(task);
    }

    public final int getRunningCount()
    {
        return running.size();
    }

    public final int getFailedCount()
    {
        return failed.size();
    }

    public final synchronized Set getDistributableTools()
    {
        return new HashSet(distributableQueue.getKeys());
    }

    public final boolean consumeDistributableChanged()
    {
        return distributableQueue.consumeChanged();
    }

    public final synchronized boolean hasRunnable()
    {
        if (!running.isEmpty())
        {
            return true;
        }

        // pending tasks only count while they still need building
        for (Iterator i = pending.iterator(); i.hasNext();)
        {
            BuildJob task = (BuildJob)i.next();

            if (task.needsBuild(owner, null))
            {
                return true;
            }
        }

        return false;
    }

    public final synchronized boolean isIdle()
    {
        if (!running.isEmpty())
        {
            return false;
        }

        // with nothing running, true only while some pending task still needs building
        for (Iterator i = pending.iterator(); i.hasNext();)
        {
            BuildJob task = (BuildJob)i.next();

            if (task.needsBuild(owner, null))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns at once when paused or when finishJob is handling this worker. Interrupts are
     * printed and swallowed, so callers see a normal return.
     */
    public final void waitForJob(long millis, BuildInfo info)
    {
        if (paused)
        {
            return;
        }

        synchronized (this)
        {
            if (finishingSlot == info)
            {
                return;
            }
        }

        synchronized (waitLock)
        {
            try
            {
                waitLock.wait(millis);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void wakeAll()
    {
        synchronized (waitLock)
        {
            waitLock.notifyAll();
        }
    }

    public final boolean isPaused()
    {
        return paused;
    }

    public final void resume()
    {
        // Clears the flag only; waiting workers resume after their wait times out or at the next
        // wakeAll.
        paused = false;
    }

    /**
     * Wakes waiters twice, 1 ms apart, so a thread that starts waiting between the two calls is
     * also woken. The scheduler monitor stays held during the sleep.
     */
    public final synchronized void pause()
    {
        // nothing to do if already paused.
        if (paused)
        {
            return;
        }

        // set flag
        paused = true;

        // wake all waiting threads
        wakeAll();

        try
        {
            Thread.sleep(1L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        wakeAll();
    }

    private JobPool distributableQueue;
    private JobPool localOnlyQueue;
    private Set pending;
    private Set running;
    private Set failed;
    private BuildManager owner;
    private Object waitLock;
    private volatile boolean paused;
    private long lastActive;

    public final boolean hasQueued()
    {
        return !distributableQueue.jobs.isEmpty();
    }

    public final Set getReadyTools()
    {
        Set set = new HashSet();
        set.addAll(distributableQueue.getReadyKeys());
        set.addAll(localOnlyQueue.getReadyKeys());

        return set;
    }

    public final synchronized boolean isEmpty()
    {
        return pending.isEmpty() && running.isEmpty();
    }

    /**
     * While finishingSlot is info, getNextTask and waitForJob return at once for that worker. The
     * join is skipped when called on the worker's own thread, since a thread joining itself never
     * returns.
     */
    public final void finishJob(BuildInfo info)
    {
        try
        {
            synchronized (this)
            {
                finishingSlot = info;
            }
            wakeAll();

            Thread thread = info.getThread();

            if (thread != null && thread != Thread.currentThread())
            {
                thread.join();
            }

            synchronized (this)
            {
                if (finishingSlot == info)
                {
                    finishingSlot = null;
                }
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public final long getLastActive()
    {
        return lastActive;
    }

    public final List drainQueue()
    {
        List queued = new LinkedList();
        // Unresolved local-only jobs come first in the returned list, then distributable ones.
        localOnlyQueue.collectUnresolved(owner, queued);
        distributableQueue.collectUnresolved(owner, queued);

        return queued;
    }

    /**
     * A completed job goes back through dispatch with retry set, so it is queued and pending
     * again.
     */
    public final synchronized void onTaskDone(BuildJob task)
    {
        running.remove(task);

        dispatch(task, true);

        wakeAll();
    }

    public final synchronized void onTaskFailed(BuildJob task)
    {
        failed.add(task);
        running.remove(task);
        task.setBuilding(false);

        // When the last job fails with nothing pending, the build ends; this path returns without
        // wakeAll, so waiters on waitLock wake only when their wait times out.
        if (running.isEmpty() && pending.isEmpty())
        {
            if (!owner.getOptions().isStressTest())
            {
                owner.markFinished();

                return;
            }
            else
            {
                // In stress tests the failed set is emptied and each failed job is dispatched
                // again as a fresh submission.
                Set oldFailed = new HashSet(failed);
                failed.clear();

                for (Iterator i = oldFailed.iterator(); i.hasNext();)
                {
                    BuildJob oldTask = (BuildJob)i.next();
                    dispatch(oldTask, false);
                }
            }
        }

        wakeAll();
    }

    /**
     * A finished job leaves the running set, so isEmpty and hasRunnable see
     * it gone; idle workers are woken to look for jobs that depended on it.
     */
    public final synchronized void markDone(BuildJob task)
    {
        running.remove(task);

        wakeAll();
    }

    /**
     * Status text for the build listeners after each finished job.
     */
    public final synchronized String getStatus()
    {
        return running.size() + " running, " + pending.size() + " pending, " + failed.size() + " failed";
    }
}
