/*
 * Holds pending BuildJobs in one JobQueue per tool Environment, kept in a TreeSet ordered by
 * JobQueue.compareTo, and lets hosts take runnable jobs from it. addJob files a job under the
 * queue whose key equals its tool environment, creating that queue when it is absent. takeJob
 * hands a host the first eligible job and drops a queue once it is empty. Creating or dropping a
 * queue sets the changed flag, which consumeChanged reads and clears. Every method is synchronized
 * on the pool, so callers on different threads see one consistent set of queues.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.BuildException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Pending jobs grouped into one queue per policy; the queues are held in their
 * natural order.
 */
public final class JobPool {

    private BuildManager owner;
    /**
     * Set when a queue is created or removed, and cleared only by consumeChanged.
     */
    private boolean changed;
    TreeSet jobs;

    JobPool(BuildManager owner) {
        this.owner = owner;
        changed = false;
        jobs = new TreeSet();
    }

    /**
     * Queues are scanned in set order and their jobs front to back, so earlier queues and front
     * jobs win; returns null when nothing fits this host.
     */
    synchronized BuildJob takeJob(BuildInfo host) {
        if (jobs.isEmpty()) {
            return null;
        }

        // loop thru each queue of jobs
        for (Iterator i = jobs.iterator(); i.hasNext();) {
            JobQueue queue = (JobQueue) i.next();

            // is the queue applicable to this host
            if (host.matches(queue.getKey())) {
                // take from the queue if we can
                for (Iterator i2 = queue.iterator(); i2.hasNext();) {
                    BuildJob candidate = (BuildJob) i2.next();

                    // A job qualifies if it has positive priority or its context is a different
                    // object from the host's worker, compared by reference; it must also still
                    // need building for this host.
                    boolean local = candidate.getPriority() > 0;
                    boolean mismatch = candidate.getContext() != host.getWorker();
                    
                    if (local || mismatch) {
                        if (candidate.needsBuild(owner, host)) {
                            queue.remove(candidate);

                            if (queue.isEmpty()) {
                                // Empty queues are dropped so they stop appearing in getKeys and
                                // getReadyKeys.
                                jobs.remove(queue);
                                changed = true;
                            }
                    
                            return candidate;
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    synchronized void addJob(BuildJob job, boolean enqueue) {
        JobQueue queue = null;
        
        // find the queue for the job's policy, creating it if missing
        for (Iterator i = jobs.iterator(); i.hasNext();) {
            JobQueue candidate = (JobQueue) i.next();
            
            if (candidate.getKey().equals(job.getToolEnvironment())) {
                queue = candidate;
                break;
            }
        }
        
        if (queue == null) {
            queue = new JobQueue(job.getToolEnvironment());
            
            jobs.add(queue);
            changed = true;
        }
        
        // With enqueue set the job goes to the front, so takeJob offers it before jobs already
        // waiting; otherwise it goes to the back.
        if (enqueue) {
            queue.add(0, job);
        } else {
            queue.add(job);
        }
    }

    /**
     * Reads and resets in one synchronized step, so each change is reported to only one caller.
     */
    synchronized public boolean consumeChanged() {
        boolean result = changed;
        
        changed = false;
        
        return result;
    }

    synchronized public Set getReadyKeys() {
        // A TreeSet, so the keys come back sorted by the Environments' natural order.
        Set ready = new TreeSet();
        
        for (Iterator i = jobs.iterator(); i.hasNext();) {
            JobQueue queue = (JobQueue) i.next();
            
            if (queue.isReady()) {
                ready.add(queue.getKey());
            }
        }
        
        return ready; 
    }

    synchronized public Collection getKeys() {
        List keys = new ArrayList(jobs.size());
        
        for (Iterator i = jobs.iterator(); i.hasNext();) {
            JobQueue queue = (JobQueue) i.next();
            
            keys.add(queue.getKey());
        }
        
        return keys;
    }

    synchronized public void collectUnresolved(BuildManager manager, List out) {
        try {
            for (Iterator i = jobs.iterator(); i.hasNext();) {
                JobQueue queue = (JobQueue) i.next();
                
                for (Iterator i2 = queue.iterator(); i2.hasNext();) {
                    BuildJob job = (BuildJob) i2.next();
                    
                    // Keeps jobs for which findStaleDependee returns null; any exception, checked
                    // or not, is wrapped in a BuildException.
                    if (job.findStaleDependee(manager) == null) {
                        out.add(job);
                    }
                }
            }
        } catch (Exception e) {
            throw new BuildException(e);
        }
    }   
}
