/*
 * Runs one JobSet through the runner's scheduler. It unseals the set, clears each job's state,
 * submits all the jobs and blocks until the runner reports completion. It seals the set again only
 * when the runner has recorded no failure.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.JobScheduler;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.JobSet;
import com.alvilia.imogen.error.BuildRuleException;

import java.util.Iterator;

public class JobExecutionTask extends BuildTask {

    protected JobSet jobs;

    public JobExecutionTask(JobSet jobs) {
        this.jobs = jobs;
    }

    @Override
    public CommandResult execute(BuildRunner owner) throws BuildRuleException {
        jobs.setGroupSealed(false);

        for (Iterator i = jobs.getJobs().iterator(); i.hasNext();) {
            BuildJob job = (BuildJob) i.next();
            job.clearState();
        }

        owner.setProgressTotal(jobs.getJobs().size());
        
        owner.onTargetsSelected(jobs.getJobs());
        
        JobScheduler scheduler = owner.getScheduler();
        // The scheduler is reset, filled, passed to the worker pool as ready tools and woken in
        // this order, all before the wait.
        scheduler.reset();
        scheduler.submitAll(jobs.getJobs());
            
        owner.getWorkerPool().setTools(scheduler.getReadyTools());
        
        scheduler.wakeAll();

        owner.checkHealth();        
        owner.waitForCompletion();
            
        // If jobs are still queued once the wait ends, the scheduler is left paused.
        if (!scheduler.isEmpty()) {
            scheduler.pause();
        }
            
        CommandResult result;    
        // On failure, the failure result is returned and the set stays unsealed.
        if ((result = owner.getFailure()) != null) {
            return result;
        }

        jobs.setGroupSealed(true);
            
        return null;
    }

    @Override
    public String toString() {
        return "Executing Jobs";
    }
    
    @Override
    public boolean isAsync() {
        return !jobs.isEmpty();
    }
}
