package com.alvilia.imogen.builder;

import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.slaves.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Queues jobs and issues them to interested workers.
 */
public final class JobScheduler {

    /**
     * Our parent.
     */
    private BuildSession context;

    /**
     * Always-sorted set of job queues, one per tool package.
     */
    TreeSet queues;

    /**
     * True if the set of queues changed since last checked.
     */
    private boolean changed;

    /**
     * Create builder-specific job queue.
     */
    JobScheduler(BuildSession context) {
        this.context = context;
        changed = false;
        // Sorted by JobQueue.compareTo, which compares tool packages, so takeJob scans queues in
        // package order.
        queues = new TreeSet();
    }

    /**
     * Retrieve next job for the worker from the queues, or null if there is none.
     */
    synchronized final Job takeJob(Worker worker) {
        Job task;
        JobQueue queue;
        
        // No job.
        if (queues.isEmpty()) {
            return null;
        }
        
        // Scan the queues whose tool package the worker accepts.
        Iterator iterator = queues.iterator();
        while (iterator.hasNext()) {
            queue = (JobQueue)iterator.next();
            if (worker.accepts(queue.getMachine())) {
                Iterator other;
                other = queue.iterator();
                while (other.hasNext()) {
                    task = (Job)other.next();
                    boolean priority = task.getPriority() > 0;
                    // True when the job's executor is a different host from the worker's own host.
                    boolean myOwn = task.getExecutor() != worker.getPool();
                    // A job is taken if it has positive priority or an executor other than this
                    // host, and it still needs building with this worker.
                    if ((priority || myOwn) && task.needsBuildWith(context, worker)) {
                        // The job is removed through the list, and the method returns at once, so
                        // the inner iterator is never advanced after the list has changed.
                        queue.remove(task);
                        // Empty queues are dropped and flagged, so consumeChanged reports that the
                        // set of queues changed.
                        if (queue.isEmpty()) {
                            queues.remove(queue);
                            changed = true;
                        }
                        return task;
                    }
                }
            }
        }
        
        return null;
    }

    synchronized final void addJob(Job job, boolean immediate) {
        JobQueue queue = null;
        
        // See if there's already a queue for this tool.
        Iterator iterator;
        iterator = queues.iterator();
        while (iterator.hasNext()) {
            JobQueue other;
            other = (JobQueue)iterator.next();
            // Linear scan: a queue matches when its tool package equals the job's category.
            if (!other.getMachine().equals(job.getCategory())) {
                continue;
            }
            queue = other;
            break;
        }
        
        // No existing queue, so create one.
        if (queue == null) {
            queues.add(queue = new JobQueue(job.getCategory()));
            changed = true;
        }

        // Insert at front if immediate, else append to end of queue.
        if (immediate) {
            // Immediate jobs go to the head, so takeJob considers them before older jobs in the
            // same queue.
            queue.add(0, job);
        }
        else {
            queue.add(job);
        }
    }

    /**
     * Get flag indicating whether internal queues changed. Resets flag.
     */
    public synchronized final boolean consumeChanged() {
        // Reports whether queues were added or removed since the last call, and clears the flag.
        boolean ret;
        ret = changed;
        changed = false;
        return ret;
    }

    /**
     * Get sorted set of ready machines for which there are waiting jobs.
     */
    public synchronized final Set getReadyMachines() {
        Set machines;
        // A new TreeSet, so packages come back in their own natural order; only packages whose
        // queue is available are included.
        machines = new TreeSet();
        Iterator iterator;
        iterator = queues.iterator();
        while (iterator.hasNext()) {
            JobQueue queue;
            queue = (JobQueue)iterator.next();
            if (queue.isAvailable()) {
                machines.add(queue.getMachine());
            }
        }
        return machines;
    }

    /**
     * Get collection of machines for which queues exist.
     */
    public synchronized final Collection getMachines() {
        ArrayList machines;
        // A separate list in queue order, which later changes to the queues do not alter.
        machines = new ArrayList(queues.size());
        Iterator iterator;
        iterator = queues.iterator();
        while (iterator.hasNext()) {
            machines.add(((JobQueue)iterator.next()).getMachine());
        }
        return machines;
    }

}
