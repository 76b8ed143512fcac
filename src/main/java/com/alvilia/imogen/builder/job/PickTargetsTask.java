/*
 * Lets the user choose targets, then acts as a file selector that narrows a job set to that
 * choice. execute collects each picked target's job plus its direct dependents into pickedJobs and
 * registers this task as a source. process then replaces a set's jobs with those collected.
 * process relies on execute having run first, since pickedJobs stays null until then.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.Project;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.job2.JobSet;
import com.alvilia.imogen.builder.selection.FileSelector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class PickTargetsTask extends BuildTask implements FileSelector
{
	private HashSet pickedJobs;

	@Override
	public CommandResult execute(BuildRunner ctx)
	{
		Project project = ctx.getProject();

		if (project.getTargets().isEmpty())
		{
			return new CommandResult(1, project + " does not declare any targets");
		}

		// * Ask the user which targets to build
		List targets = ctx.getListener().pickTargets(project);

		// A null list means the picker was cancelled, while an empty one fails with code 1.
		if (targets == null)
		{
			return BuildRunner.CANCELLED_RESULT;
		}
		else if (targets.isEmpty())
		{
			return new CommandResult(1, "No targets picked");
		}

		// * Register as the job selector and collect the picked jobs with their dependencies
		ctx.addSource(this);

		pickedJobs = new HashSet();
		for (Iterator i = targets.iterator(); i.hasNext();)
		{
			Target target = (Target) i.next();
			Job job = target.getJob();
			pickedJobs.add(job);

			// Only direct dependents are added, not their own dependents.
			for (Iterator d = job.getDependents().iterator(); d.hasNext();)
			{
				Job dep = (Job) d.next();
				pickedJobs.add(dep);
			}
		}

		return null;
	}

	@Override
	public String toString()
	{
		return "Picking Targets";
	}

	public void process(JobSet jobs)
	{
		// The HashSet has already dropped duplicates, such as a job shared by two targets, and
		// gives the list no particular order.
		jobs.setJobs(new ArrayList(pickedJobs));
	}
}
