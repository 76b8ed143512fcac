/*
 * Runs one JobList through the Builder: it sets the progress range, submits the jobs, loads them
 * into the dispatcher, listens for their ids, starts execution, then blocks until they finish.
 * Collected errors come back joined with newlines, or null when there are none.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.collect.StringList;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.JobDispatcher;
import com.alvilia.imogen.builder.jobs.JobList;
import com.alvilia.imogen.exceptions.BuildException;

public class JobExecutor extends BuildTask
{
    JobList jobList;

    public JobExecutor(JobList jobList)
    {
        this.jobList = jobList;
    }

    @Override
    public String execute(Builder builder) throws BuildException
    {
        // Report the job count and submit the jobs
        builder.setProgressMax(jobList.size());
        builder.submitJobs(jobList);

        // Prepare the dispatcher
        JobDispatcher dispatcher = builder.getDispatcher();
        dispatcher.initialize();
        dispatcher.addJobs(jobList);

        // Start up listening
        builder.getActivityMonitor().listen(dispatcher.getAllIds());
        // Listening on all dispatcher ids is set up before waiters are woken and execution begins,
        // so it is in place before any job can run.
        dispatcher.wakeWaiters();
        builder.beginExecution();

        // Wait for jobs to finish building
        builder.waitForJobs();

        // Check for errors
        StringList errors = builder.getErrors();
        // An empty error list means success and yields null; with errors "a" and "b" the result is
        // "a\nb".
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

    @Override
    public boolean shouldRun()
    {
        // The task asks to run only when its list holds at least one job.
        return !jobList.isEmpty();
    }
}
