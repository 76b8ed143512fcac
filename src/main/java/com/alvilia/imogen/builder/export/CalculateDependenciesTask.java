/*
 * Walks the shared job graph once, linking each job that needs building and removing every job
 * that does not, so later tasks see only the work left to do. Progress advances per job, and
 * cancellation is checked after each one, returning an error string that stops the build.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.jobs.JobList;

import java.util.Iterator;

public final class CalculateDependenciesTask extends BuildTask
{
    public CalculateDependenciesTask(JobList graph)
    {
        m_graph = graph;
    }

    @Override
    public final String execute(Builder builder)
    {
        builder.setProgressMax(m_graph.size());

        for (Iterator<Job> i = m_graph.iterator(); i.hasNext();)
        {
            Job job = i.next();

            if (job.needsBuild(builder))
            {
                job.link();
            }
            else
            {
                i.remove();
            }

            builder.advanceProgress();
            if (builder.isCancelled2())
            {
                return "Build Cancelled";
            }
        }

        return null;
    }

    @Override
    public final String toString()
    {
        return "Calculating Dependencies";
    }

    @Override
    public final boolean shouldRun()
    {
        // An empty graph makes the task report that it has no work.
        if (m_graph.isEmpty())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private JobList m_graph;

}
