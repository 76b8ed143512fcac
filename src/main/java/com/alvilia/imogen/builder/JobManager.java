/*
 * Tracks build jobs through pending, running and finished sets and hands them out to workers.
 * startAll checks and releases each job, then dispatch places it in one of two JobScheduler queues
 * by its build policy and marks it pending. Workers call claimJob, which moves a taken job from
 * pending to running. release sends a running job back through dispatch, while markFailed moves it
 * to finished and, once nothing is pending or running, ends the session or, in stress-test mode,
 * queues everything again. Methods that change state synchronize on the manager, while waiting
 * threads block on a separate lock object that notifyWaiters wakes.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.jobs.JobList;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.exceptions.BuildException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class JobManager {
    /**
     * Filled by dispatch according to each job's build policy and drained by claimJob.
     */
    private JobScheduler localJobs;
    private JobScheduler remoteJobs;
    /**
     * Jobs dispatched but not yet claimed; insertion order makes the hasRunnableJobs and
     * hasStartableJobs scans follow dispatch order.
     */
    private Set pendingJobs;
    private Set runningJobs;
    /**
     * Jobs passed to markFailed; in stress-test mode they are queued again from here.
     */
    private Set finishedJobs;
    /**
     * A separate monitor, so threads waiting in waitForRequest do not hold the manager's monitor
     * and block its synchronized methods.
     */
    private Object lock;
    /**
     * Volatile so that waitForRequest and isStopped can read it without taking a lock.
     */
    private volatile boolean stopped;
    private BuildSession owner;

    /**
     * Set by awaitThread while it joins that worker's thread; claimJob gives that worker nothing,
     * and its waitForRequest returns at once.
     */
    private Worker currentRequest;
    private long lastActivity;

    public JobManager(final BuildSession owner) {
        this.owner = owner;
        // Created here rather than in initialize, so that calling initialize again keeps the
        // monitor that waiters already use.
        lock = new Object();

        initialize();
    }

    /**
     * Replaces both schedulers and all three sets, which drops every tracked job, and resets
     * lastActivity.
     */
    public final void initialize() {
        localJobs = new JobScheduler(this.owner);
        remoteJobs = new JobScheduler(this.owner);

        pendingJobs = new LinkedHashSet();
        runningJobs = new HashSet();
        finishedJobs = new HashSet();

        lastActivity = System.currentTimeMillis();
    }


    //
    // Build request
    //

    public final synchronized Job claimJob(Worker worker) {
        // Returns null when the manager is stopped, when the worker is the one being awaited, or
        // when neither queue has a job for it.
        Job job = null;
        if (!stopped && currentRequest != worker) {
            // Despite its name, remoteJobs holds the jobs that must stay on this machine (see
            // dispatch), so only local workers take them.
            if (worker.isLocal()) {
                job = remoteJobs.takeJob(worker);
            }

            // Remote workers always take from the local queue (the distributable jobs). Local
            // workers use it only when preferRemote is off.
            if (job == null && (!worker.isLocal() || !owner.getOptions().isPreferRemote()))
                job = localJobs.takeJob(worker);

            if (job != null) {
                runningJobs.add(job);
                pendingJobs.remove(job);
                job.onExecute(worker);
            }
        }

        if (job != null)
            lastActivity = System.currentTimeMillis();

        return job;
    }

    /**
     * A BuildException from check ends startAll at this job; jobs earlier in the list stay queued.
     */
    private synchronized void startJob(Job job)
            throws BuildException {
        job.check(owner);

        job.release();
        dispatch(job, false);
    }

    /**
     * Runs under the manager monitor, so claimJob cannot take any job until the whole list is
     * queued.
     */
    public final synchronized void startAll(JobList list) throws BuildException {
        Job job;

        for (Iterator iterator = list.iterator(); iterator.hasNext();)
            startJob(job = (Job) iterator.next());
    }

    /**
     * Example: a Cautious job whose isInstant is true goes to remoteJobs, so only a local worker
     * can claim it. heapify is true from release and false from start and stress restart. Whatever
     * the policy, the job ends up pending.
     */
    private void dispatch(Job job, boolean heapify) {
        switch (job.getBuildPolicy()) {
            case Never:
                remoteJobs.addJob(job, heapify);
                break;

            case Cautious:
                if (!job.isInstant())
                    localJobs.addJob(job, heapify);
                else
                    remoteJobs.addJob(job, heapify);
                break;

            case Prefer:
                localJobs.addJob(job, heapify);
                break;
        }
        pendingJobs.add(job);
    }

    public final void wakeWaiters() {
        notifyWaiters();
    }

    public final int getRunningCount() {
        return runningJobs.size();
    }

    public final int getFinishedCount() {
        return finishedJobs.size();
    }

    /**
     * Returns a copy, so callers can iterate over it without holding the manager monitor.
     */
    public final synchronized Set getLocalJobs() {
        return new HashSet(localJobs.getMachines());
    }

    public final boolean hasLocalJobs() {
        return localJobs.consumeChanged();
    }

    //
    // Build response
    //

    public final synchronized void release(Job job) {
        // Puts a running job back in the queue without counting it as finished, then wakes waiters
        // so that an idle worker can claim it.
        job.onExecute(null);
        runningJobs.remove(job);
        dispatch(job, true);
        notifyWaiters();
    }


    public final synchronized void markFailed(Job job) {
        job.onExecute(null);
        finishedJobs.add(job);
        runningJobs.remove(job);
        job.setActive(false);
        Set restart;
        // When this was the last job, a normal build signals the owner and returns without waking
        // waiters.
        if (runningJobs.isEmpty() && pendingJobs.isEmpty())
            if (!owner.getOptions().isStressTest()) {
                owner.signalFinished();
                return;
            } else {
                // Stress test: queue every finished job again instead of ending the build
                restart = new HashSet(finishedJobs);
                // Clearing resets getFinishedCount. Example: three finished jobs are all
                // re-dispatched and become three pending jobs.
                finishedJobs.clear();
                for (Iterator iterator = restart.iterator(); iterator.hasNext(); dispatch((Job) iterator.next(), false)) ;
            }

        notifyWaiters();
    }

    //
    // Query
    //

    public final synchronized boolean hasRunnableJobs() {
        // Returns true if anything is running; otherwise it returns true at the first pending job
        // that still needs building, and false once the iterator runs out.
        if (!runningJobs.isEmpty())
            return true;
        Iterator iterator = pendingJobs.iterator();

        Job job;
        do {
            if (!iterator.hasNext())
                return false;
            job = (Job) iterator.next();
        } while (!job.needsBuildWith(owner, null));
        return true;
    }

    public final synchronized boolean hasStartableJobs() {
        // The opposite of hasRunnableJobs on this point: nothing counts as startable while any job
        // runs.
        if (!runningJobs.isEmpty())
            return false;
        Job job;
        for (Iterator iterator = pendingJobs.iterator(); iterator.hasNext(); ) {
            job = (Job) iterator.next();

            if (job.needsBuildWith(owner, null))
                return true;
        }
        return false;
    }

    /**
     * Waits up to millis, where 0 means no limit under Object.wait, and returns on any notify or
     * timeout, so callers must check their condition again.
     */
    public final void waitForRequest(long millis, Worker current) {
        if (stopped)
            return;
        synchronized (this) {
            if (currentRequest == current)
                return;
        }
        synchronized (lock) {
            // Checked again while holding lock, because stop sets the flag before it takes lock to
            // notify, so a notify cannot be missed between the check and the wait.
            if (stopped || currentRequest == current)
                return;
            try {
                lock.wait(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    final void notifyWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final boolean isStopped() {
        return stopped;
    }

    //
    // Stop / resume
    //

    public final void resume() {
        stopped = false;
    }

    public final synchronized void stop() {
        // The flag is set before notifying so that woken waiters see it. The whole sequence,
        // including the 1 ms sleep, holds the manager monitor.
        stopped = true;
        notifyWaiters();
        try {
            Thread.sleep(1L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        notifyWaiters();
    }

    public final boolean hasQueuedLocal() {
        return !localJobs.queue.isEmpty();
    }

    public final Set getAllIds() {
        // The ready machines of both schedulers; any that appear in both are merged by the set.
        Set worker = new HashSet();
        worker.addAll(localJobs.getReadyMachines());
        worker.addAll(remoteJobs.getReadyMachines());
        return worker;
    }

    public final boolean isIdle() {
        return pendingJobs.isEmpty() && runningJobs.isEmpty();
    }

    /**
     * Marks the worker as awaited and wakes waiters, so that its waitForRequest returns, then
     * joins its thread. A null thread clears the mark at once.
     */
    public final void awaitThread(Worker worker) {
        try {
            currentRequest = worker;
            notifyWaiters();
            Thread t;
            if ((t = worker.getThread()) != null) {
                t.join();
            }
            currentRequest = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final long getLastActivity() {
        return lastActivity;
    }

    public final void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }



}
