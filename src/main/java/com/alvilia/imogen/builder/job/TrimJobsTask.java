/*
 * Shrinks a job set by marking jobs not required and detaching them from upstream. complete takes
 * a job, queues its direct dependents in pendingJobs and resets the reason on its dependees.
 * execute repeatedly drops pending jobs that are neither root nor depended on, queuing their own
 * dependents, until nothing is pending. It then removes, pass after pass, every job whose
 * isUpToDate check fails until a pass removes none. Finally it writes the survivors back to the
 * container. complete and the pending loop both synchronize on the task because both touch
 * pendingJobs.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.job2.JobSet;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class TrimJobsTask extends BuildTask
{
	private List jobs;
	private JobSet jobContainer;
	private Set pendingJobs;
	private List finishedJobs;

	public TrimJobsTask(JobSet container)
	{
		this.jobContainer = container;
		// Works on a copy; the container sees the result only through setJobs at the end.
		this.jobs = new LinkedList(container.getJobs());
		this.pendingJobs = Collections.synchronizedSet(new HashSet());
		this.finishedJobs = Collections.synchronizedList(new LinkedList());
	}

	public synchronized void complete(Job job)
	{
		try
		{
			// isAsync is sampled before and after, so listeners are notified only when its answer
			// changes.
			boolean wasAsync = isAsync();

			collectDependencies(job, pendingJobs);
			job.detachFromUpstream();
			job.markNotRequired();

			finishedJobs.add(job);
			for (Iterator i = job.getDependees().iterator(); i.hasNext();)
			{
				BuildJob dep = (BuildJob) i.next();
				dep.resetReason();
			}

			if (isAsync() != wasAsync)
			{
				notifyChanged();
			}
		}
		catch (Exception e)
		{
			// Any failure, including the one raised for a non-Job dependency, is rethrown as
			// BuildException, which needs no throws clause here.
			throw new BuildException(e);
		}
	}

	/**
	 * Adds each direct dependent of job to dependencies.
	 */
	private static void collectDependencies(Job job, Set dependencies)
	{
		for (Iterator i = job.getDependents().iterator(); i.hasNext();)
		{
			BuildJob dep = (BuildJob) i.next();
			if (dep instanceof Job)
			{
				dependencies.add((Job) dep);
			}
			else
			{
				// Only Job dependencies can be trimmed. Any other kind fails the build.
				throw new BuildException("Dependency of " + job + " was " + dep.getClass());
			}
		}
	}

	@Override
	public CommandResult execute(BuildRunner ctx)
	{
		while (true)
		{
			// * No pending jobs left, drop the jobs that are not required
			if (pendingJobs.isEmpty())
			{
				// * Repeat until a pass removes nothing
				while (true)
				{
					ctx.notifyStatus("Trimming Job List");
					ctx.setProgressTotal(jobs.size());

					boolean eliminated = false;
					for (Iterator i = jobs.iterator(); i.hasNext();)
					{
						BuildJob job = (BuildJob) i.next();
						if (!job.isUpToDate(ctx))
						{
							job.detachFromUpstream();
							job.markNotRequired();

							i.remove();
							eliminated = true;
						}

						ctx.incrementProgress();

						if (ctx.isAborted())
						{
							return BuildRunner.CANCELLED_RESULT;
						}
					}

					if (!eliminated)
					{
						break;
					}
				}
				jobContainer.setJobs(jobs);

				// Nulling the fields releases them and makes isAsync report false from then on.
				finishedJobs = null;
				pendingJobs = null;
				jobs = null;

				return null;
			}

			// * Drop pending jobs nobody depends on and queue their dependencies
			HashSet dependencies = new HashSet();

			ctx.notifyStatus("Trimming Job List");
			ctx.setProgressTotal(pendingJobs.size());

			synchronized (this)
			{
			for (Iterator i = pendingJobs.iterator(); i.hasNext();)
			{
				Job job = (Job) i.next();
				// Jobs that are kept still leave the pending set, since it is replaced by
				// dependencies below. For example, with pending {A} where A is neither root nor
				// depended on, A is removed and its dependents B and C become the next round's
				// pending set.
				if (!job.isRoot() && !job.hasDependees())
				{
					collectDependencies(job, dependencies);
					job.detachFromUpstream();
					job.markNotRequired();

					jobs.remove(job);
				}

				ctx.incrementProgress();

				if (ctx.isAborted())
				{
					return BuildRunner.CANCELLED_RESULT;
				}
			}

			pendingJobs = Collections.synchronizedSet(dependencies);
			}
		}
	}

	@Override
	public boolean isAsync()
	{
		return jobs != null && !jobs.isEmpty();
	}

	@Override
	public String toString()
	{
		return "Trimming Jobs";
	}
}
