package com.alvilia.imogen.builder.export;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.JobManager;
import com.alvilia.imogen.builder.jobs.JobList;
import com.alvilia.imogen.error.BuildRuleException;

/**
 * Submits a job list, waits for all jobs, and turns any collected errors into the task's result.
 */
public class JobExecutor extends BuildTask
{
    JobList jobList;

    public JobExecutor(JobList jobList)
    {
        this.jobList = jobList;
    }

    @Override
    public String execute(Builder builder) throws BuildRuleException
    {
        // Report the job count and submit the jobs
        builder.setProgressMax(jobList.size());
        // Jobs are submitted and queued on the dispatcher before listening and execution start.
        builder.addJobs(jobList);

        // Prepare the dispatcher
        JobManager dispatcher = builder.getJobQueue();
        dispatcher.initialize();
        dispatcher.startAll(jobList);

        // Start up listening
        builder.getWorkerPool().setToolSets(dispatcher.getAllIds());
        dispatcher.wakeWaiters();
        builder.checkResources();

        // Wait for jobs to finish building
        builder.waitForCompletion();

        // Check for errors
        XmlLineList errors = builder.getErrors();
        // All errors are joined one per line into a single message, which aborts the build.
        if (!errors.isEmpty())
        {
            return errors.join("\n");
        }
        else
        {
            return null;
        }
    }

    @Override
    public String toString()
    {
        return "Executing Jobs";
    }

    /**
     * An empty list skips the task, so the dispatcher is never initialised for nothing.
     */
    @Override
    public boolean shouldRun()
    {
        return !jobList.isEmpty();
    }
}
