/*
 * Hands the context's job queue and then its preprocessing jobs to runner.prepareJobs, passing
 * itself each time, with true for the first call and false for the second; it then returns null.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.error.BuildRuleException;

public final class QueueJobsTask extends BuildTask {

    @Override
    public final CommandResult execute(BuildRunner runner) throws BuildRuleException {
        runner.prepareJobs(
            runner.getContext().getJobQueue(), this, true);
        runner.prepareJobs(
            runner.getContext().getPreprocessingJobs(), this, false);
            
        return null;
    }

    @Override
    public final String toString() {
        return "Queueing Jobs"; 
    }
}
