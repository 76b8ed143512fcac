/*
 * Consults the build cache for jobs marked skipped, in one of two modes chosen by whether a
 * CacheCheckTask was supplied. With one, each skipped job that needs a build against the current
 * cache connection is marked required and handed to that task's TrimJobsTask as a CacheCheckJob,
 * while jobs not skipped are dropped from the graph. Without one, a CacheFetchJob is queued for
 * every skipped job, and the inherited JobExecutor runs them. The modes treat a missing connection
 * differently: the first aborts the build, while the second only warns and continues.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.CacheCheckJob;
import com.alvilia.imogen.builder.jobs.CacheFetchJob;
import com.alvilia.imogen.builder.jobs.JobList;
import com.alvilia.imogen.exceptions.BuildException;

import java.io.IOException;
import java.util.Iterator;

public final class CheckCacheTask extends JobExecutor
{
    public CheckCacheTask(JobList graph, TrimJobsTask trimTask, CacheCheckTask cacheQueue)
    {
        super(new JobList("Checking Cache"));
        m_graph = graph;
        m_trimTask = trimTask;
        m_cacheQueue = cacheQueue;
    }

    @Override
    public final String execute(Builder builder) throws BuildException
    {
        if (m_cacheQueue != null)
        {
            if (builder.getCurrentJob() == null)
            {
                return "Cache not available";
            }

            builder.reportStatus("Fetching from cache");
            builder.setProgressMax(jobList.size());

            for (Iterator i = m_graph.iterator(); i.hasNext();)
            {
                BuildJob job = (BuildJob)i.next();

                if (job.isSkipped())
                {
                    try
                    {
                        if (job.needsBuildWith(builder, builder.getCurrentJob()))
                        {
                            job.markBuildRequired(true);
                            job.setReason("Need to check against cache");
                            // addJob on that TrimJobsTask marks the job up to date and queues its
                            // dependencies for trimming.
                            m_cacheQueue.trimTask.addJob(new CacheCheckJob(job));
                        }
                    }
                    catch (IOException e)
                    {
                        // A cache I/O failure disconnects the cache and ends the loop, but the
                        // task still returns null, so the build goes on without the cache.
                        builder.disconnectCache();
                        break;
                    }
                }
                else
                {
                    i.remove();
                }

                if (builder.isCancelled2())
                {
                    return "Build Cancelled";
                }

                builder.advanceProgress();
            }

            return null;
        }
        else
        {
            if (builder.getCurrentJob() == null)
            {
                Logger2.getInstance().warn("Cache not available");
                return null;
            }

            for (Iterator i = m_graph.iterator(); i.hasNext();)
            {
                BuildJob job = (BuildJob)i.next();
                if (job.isSkipped())
                {
                    // The inherited job list starts empty from the constructor and is filled only
                    // here, just before the executor runs it.
                    jobList.add(new CacheFetchJob(job, this));
                }
            }

            return super.execute(builder);
        }
    }

    public final TrimJobsTask getTrimTask()
    {
        return m_trimTask;
    }

    @Override
    public final String toString()
    {
        return "Checking Cache";
    }

    /**
     * Always true, unlike the inherited check, because the job list stays empty until execute
     * fills it.
     */
    @Override
    public final boolean shouldRun()
    {
        return true;
    }

    private JobList m_graph;
    private TrimJobsTask m_trimTask;
    private CacheCheckTask m_cacheQueue;
}
