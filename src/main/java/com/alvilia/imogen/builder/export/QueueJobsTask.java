/*
 * Queues the workspace's build jobs and then its preprocessing jobs with the builder, passing true
 * for the first list and false for the second.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.exceptions.BuildException;

public final class QueueJobsTask extends BuildTask
{
    @Override
    public final String execute(Builder builder) throws BuildException
    {
        builder.queueJobs(builder.getWorkspace().getBuildJobs(), this, true);
        builder.queueJobs(builder.getWorkspace().getPreprocessingJobs(), this, false);
        return null;
    }

    @Override
    public final String toString()
    {
        return "Queueing Jobs";
    }
}
