/*
 * Prepares each job of the set in turn. It rejects a repeated key, loads the job's record from the
 * workspace and starts the job. It keeps the job only when isUpToDate reports true, and then
 * attaches it to its upstream jobs. After the loop, the set's list is replaced with just the kept
 * jobs, in their original order.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.job2.JobSet;
import com.alvilia.imogen.error.BuildRuleException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class CalculateDependenciesTask extends BuildTask
{
	private JobSet jobs;

	public CalculateDependenciesTask(JobSet jobs)
	{
		this.jobs = jobs;
	}

	@Override
	public CommandResult execute(BuildRunner ctx) throws BuildRuleException
	{
		ctx.setProgressTotal(jobs.getJobs().size());

		List valid = new LinkedList();
		HashMap unique = new HashMap();

		Workspace workspace = ctx.getContext();
		for (Iterator i = jobs.getJobs().iterator(); i.hasNext();)
		{
			Job job = (Job) i.next();
			// The second job with an already seen key stops the build with an error naming both
			// jobs.
			if (unique.get(job.getKey()) != null)
			{
				throw new BuildRuleException("Job does not have a unique key: " + job + " has the same key as " + unique.get(job.getKey()));
			}
			unique.put(job.getKey(), job);

			// * Resolve dependencies
			job.loadJobRecord(workspace);
			job.onStart();

			// * Check whether the job is required
			if (job.isUpToDate(ctx))
			{
				// * Set up in graph
				job.attachToUpstream();
				valid.add(job);
			}

			ctx.incrementProgress();

			// Abort is checked after each job. A cancelled run returns before setJobs, so the set
			// keeps its full list.
			if (ctx.isAborted())
			{
				return BuildRunner.CANCELLED_RESULT;
			}
		}
		jobs.setJobs(valid);

		return null;
	}

	@Override
	public boolean isAsync()
	{
		// Reports async work only while the set holds jobs.
		return !jobs.getJobs().isEmpty();
	}

	@Override
	public String toString()
	{
		return "Calculating Dependencies";
	}
}
