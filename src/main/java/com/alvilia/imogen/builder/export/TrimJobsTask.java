/*
 * Removes from the job graph the jobs that no longer need building, in two phases. While jobs
 * passed to addJob have left pending dependencies, execute trims in rounds those that are neither
 * roots nor linked, queueing their own dependencies for the next round. Once nothing is pending,
 * it sweeps the whole graph until a pass removes nothing, then clears its state. Swaps of
 * m_pending happen under the object lock, the same lock addJob holds, and both collections are
 * synchronized.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.jobs.JobList;
import com.alvilia.imogen.exceptions.BuildException;
import com.alvilia.imogen.exceptions.WrappedBuildException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class TrimJobsTask extends BuildTask
{
    public TrimJobsTask(JobList graph)
    {
        m_graph = graph;
        m_pending = Collections.synchronizedSet(new HashSet());
        m_ordered = Collections.synchronizedList(new LinkedList());
    }

    /**
     * Marks a job up to date and unlinked, queues its dependencies for trimming, and clears the
     * reason on jobs linked to it. Observers are notified only when shouldRun's answer differs
     * from before the call. BuildException is wrapped because this method declares none.
     */
    public final synchronized void addJob(BuildJob job)
    {
        try
        {
            boolean valid = shouldRun();

            collectDependencies(job, m_pending);
            job.unlink();
            job.markUpToDate();
            m_ordered.add(job);

            for (Iterator i = job.getLinkedJobs().iterator(); i.hasNext();)
            {
                ((Job)i.next()).clearReason();
            }

            if (shouldRun() != valid)
            {
                notifyChanged();
            }
        }
        catch (BuildException e)
        {
            throw new WrappedBuildException(e);
        }
    }

    /**
     * Adds each of the job's dependent jobs to the set; any dependency that is not a BuildJob
     * aborts with a WrappedBuildException naming its class.
     */
    private static void collectDependencies(BuildJob job, Set jobs)
    {
        for (Iterator i = job.getDependentJobs().iterator(); i.hasNext();)
        {
            Job dependency = (Job)i.next();

            if (!(dependency instanceof BuildJob))
            {
                throw new WrappedBuildException("Dependency of " + job + " was " + dependency.getClass());
            }

            jobs.add((BuildJob)dependency);
        }
    }

    @Override
    public final String execute(Builder builder)
    {
        do
        {
            if (m_pending.isEmpty())
            {
                boolean changed = false;

                // A pass that removes any job triggers another full pass, so needsBuild is asked
                // again for jobs visited before the removal.
                do
                {
                    changed = false;
                    builder.reportStatus("Trimming Job List");
                    builder.setProgressMax(m_graph.size());

                    for (Iterator i = m_graph.iterator(); i.hasNext();)
                    {
                        Job job = (Job)i.next();
                        if (!job.needsBuild(builder))
                        {
                            job.unlink();
                            job.markUpToDate();
                            i.remove();
                            changed = true;
                        }

                        builder.advanceProgress();
                        if (builder.isCancelled2())
                        {
                            return "Build Cancelled";
                        }
                    }
                }
                while (changed);

                // Dropping all three fields makes shouldRun report no work from then on.
                synchronized (this)
                {
                    m_pending = null;
                    m_graph = null;
                    m_ordered = null;
                }

                return null;
            }

            // The fresh set is installed before the round, so addJob calls during it land in the
            // next round rather than in the set being iterated.
            Set newList = Collections.synchronizedSet(new HashSet());
            Set current;
            synchronized (this)
            {
                current = m_pending;
                m_pending = newList;
            }

            builder.reportStatus("Trimming Job List");
            builder.setProgressMax(current.size());

            for (Iterator i = current.iterator(); i.hasNext();)
            {
                BuildJob job = (BuildJob)i.next();
                // Example: if addJob received A with dependency B, B is trimmed here once it is
                // neither a root nor linked, and B's dependencies form the next round; a round
                // that trims nothing and gets no new jobs leaves the set empty, which leads to the
                // final sweep.
                if (!job.isRoot() && !job.hasLinkedJobs())
                {
                    collectDependencies(job, newList);

                    job.unlink();
                    job.markUpToDate();

                    m_graph.remove(job);
                }

                builder.advanceProgress();
                if (builder.isCancelled2())
                {
                    return "Build Cancelled";
                }
            }

            m_pending = newList;
        }
        while (true);
    }

    @Override
    public final boolean shouldRun()
    {
        if ((m_graph == null) || m_graph.isEmpty())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public final String toString()
    {
        return "Trimming Jobs";
    }

    private JobList m_graph;
    private Set m_pending;
    private List m_ordered;
}
