/*
 * Writes the preprocessing jobs and then the queued jobs as one script file, with each non-empty
 * group headed by an echo line. Within a group, a job is written only after all its dependents
 * are, with a cd line whenever the working directory changes. writtenJobs spans both groups, so a
 * queued job can depend on a preprocessing job.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.JobGroup;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class WriteBuildScriptTask extends BuildTask
{
	private String outputPath;
	private Set writtenJobs;

	public WriteBuildScriptTask(String outputPath)
	{
		this.outputPath = outputPath;
	}

	@Override
	public CommandResult execute(BuildRunner ctx)
	{
		try
		{
			PrintWriter out = new PrintWriter(new FileWriter(outputPath));
			writtenJobs = new HashSet();

			// * Write preprocessing jobs
			writeJobs(ctx, out, ctx.getContext().getPreprocessingJobs());

			// * Write queued jobs
			writeJobs(ctx, out, ctx.getContext().getJobQueue());

			out.close();
		}
		catch (IOException e)
		{
			// The IOException can only come from opening the file, and it becomes result code 666.
			return new CommandResult(666, e.toString());
		}

		return null;
	}

	private void writeJobs(BuildRunner ctx, PrintWriter out, JobGroup group)
	{
		// An empty group writes nothing, not even its echo header.
		if (group.size() == 0)
		{
			return;
		}

		out.println("echo -- " + group.getName() + " --");

		List jobs = new LinkedList(group.getJobs());

		// Reset for each group, so the first job of every group gets a cd to its full working dir.
		String currentDir = null;

		ctx.setProgressTotal(jobs.size());
		while (jobs.size() > 0)
		{
			// Each scan writes at most one job, breaks, and the next scan starts from the front.
			// The break also keeps the iterator from being used after jobs.remove has changed the
			// list.
			for (Iterator j = jobs.iterator(); j.hasNext();)
			{
				Job job = (Job) j.next();

				// * See if all dependencies are met
				boolean ready = true;
				for (Iterator i = job.getDependents().iterator(); i.hasNext();)
				{
					BuildJob dep = (BuildJob) i.next();
					if (!writtenJobs.contains(dep))
					{
						ready = false;
						break;
					}
				}

				if (ready)
				{
					Logger2.getInstance().logVerbose("Writing script for " + job);

					// * Change to the job's directory
					if (currentDir == null)
					{
						// The first cd uses the working dir as given, with forward slashes turned
						// into the platform separator.
						out.println("cd " + job.getWorkingDir().replace("/", File.separator));
						currentDir = job.getWorkingDir();
					}
					else if (!job.getWorkingDir().equalsIgnoreCase(currentDir))
					{
						// Later cds are relative. Trailing separators are stripped from the
						// current dir, "/" and the new dir are appended, the result is normalized,
						// and slashes are swapped, so "out/" then "gen" gives
						// normalize("out/gen").
						out.println("cd " + FileUtil.normalize(FileUtil.stripTrailingSeparators(currentDir) + "/" + job.getWorkingDir()).replace("/", File.separator));
						currentDir = job.getWorkingDir();
					}

					// * Write the job's script
					job.printCommands(out);

					writtenJobs.add(job);
					jobs.remove(job);

					ctx.incrementProgress();

					break;
				}
			}
		}
	}

	@Override
	public String toString()
	{
		return "Writing Build Script";
	}
}
