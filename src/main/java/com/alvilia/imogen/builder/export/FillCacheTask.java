/*
 * Uploads to the build cache the results of skipped jobs whose versions check out, using the
 * builder's current cache connection. The job list is copied at construction and dropped when
 * execute finishes or finds no connection. A read-only cache option is rejected with a
 * BuildException. A write failure disconnects the cache and aborts the build with a message naming
 * the job.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.ServerConnection;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.JobList;
import com.alvilia.imogen.exceptions.BuildException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class FillCacheTask extends BuildTask
{
    public FillCacheTask(JobList jobs)
    {
        m_jobs = new ArrayList(jobs.getJobs());
    }

    @Override
    public final String execute(Builder builder) throws BuildException
    {
        if (builder.getOptions().isCacheReadOnly())
        {
            throw new BuildException("--fillCache and --cacheReadOnly cache are mutually exclusive");
        }

        // With refresh set, results are written even when checkOutputs finds them already in the
        // cache.
        boolean refresh = builder.getOptions().isRefreshCache();

        ServerConnection socket = builder.getCurrentJob();
        if (socket == null)
        {
            // Without a connection there is nothing to fill, and the build continues.
            m_jobs = null;
            return null;
        }

        builder.setProgressMax(m_jobs.size());

        for (Iterator i = m_jobs.iterator(); i.hasNext();)
        {
            BuildJob job = (BuildJob)i.next();

            if (job.isSkipped() && job.checkVersions(builder))
            {
                try
                {
                    if (refresh || !job.checkOutputs(socket))
                    {
                        builder.logMessage("Putting " + job + " results");
                        job.writeVersions(socket);
                    }
                }
                catch (IOException e)
                {
                    builder.disconnectCache();
                    return "Error filling cache with resources built by " + job.getLabel() + ": " + e;
                }
            }

            builder.advanceProgress();
            if (builder.isCancelled2())
            {
                return "Build Cancelled";
            }
        }

        m_jobs = null;

        return null;
    }

    @Override
    public final String toString()
    {
        return "Filling Cache";
    }

    private ArrayList m_jobs;
}
