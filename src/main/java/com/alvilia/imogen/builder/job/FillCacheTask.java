/*
 * Uploads the outputs of cached jobs to the remote cache through one connection, borrowed for the
 * whole run and returned in the finally block even on an early return. Only jobs that are cached
 * and whose versions match are considered. When the cache is not connected the task does nothing
 * and succeeds, and the cache-read-only option is rejected up front.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.ImogenConnection;
import com.alvilia.imogen.builder.RemoteCache;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.job2.JobSet;
import com.alvilia.imogen.error.BuildRuleException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class FillCacheTask extends BuildTask
{
	private ArrayList jobs;

	public FillCacheTask(JobSet jobs)
	{
		// Copies the job list at construction, so later changes to the JobSet do not reach this
		// task.
		this.jobs = new ArrayList(jobs.getJobs());
	}

	@Override
	public CommandResult execute(BuildRunner ctx) throws BuildRuleException
	{
		if (ctx.getOptions().isCacheReadOnly())
		{
			throw new BuildRuleException("--fillCache and --cacheReadOnly cache are mutually exclusive");
		}

		boolean refresh = ctx.getOptions().isRefreshCache();

		if (RemoteCache.getInstance().isConnected())
		{
			ImogenConnection con = RemoteCache.getInstance().borrowConnection();
			try
			{
				ctx.setProgressTotal(jobs.size());
				for (Iterator i = jobs.iterator(); i.hasNext();)
				{
					Job job = (Job) i.next();
					if (job.isCached() && job.versionsMatch(ctx))
					{
						try
						{
							// With refresh set, every eligible job uploads; otherwise a job
							// uploads only when the connection reports its outputs missing from
							// the cache.
							if (refresh || !job.isCachedOutputs(con))
							{
								ctx.notifyStatus("Putting " + job + " results");
								job.uploadOutputs(ctx.getContext(), con);
							}
						}
						catch (IOException e)
						{
							// The first upload failure ends the task with code 2005, and the
							// remaining jobs are skipped.
							return new CommandResult(2005, "Error filling cache with resources built by " + job.getName() + ": " + e);
						}
					}

					ctx.incrementProgress();

					if (ctx.isAborted())
					{
						return BuildRunner.CANCELLED_RESULT;
					}
				}
			}
			finally
			{
				RemoteCache.getInstance().returnConnection(con);
			}
		}

		// Drops the list once done; the early returns leave it set.
		jobs = null;
		return null;
	}
	
	@Override
	public String toString()
	{
		return "Filling Cache";
	}
}
