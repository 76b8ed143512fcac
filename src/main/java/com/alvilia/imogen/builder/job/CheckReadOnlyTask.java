/*
 * Handles the workspace's tracked read-only files in one of three ways chosen by the build
 * options. It can skip the jobs that produce them, delete them, or prompt through the progress
 * window. Deleting and prompting both shrink the tracked collection, and whatever remains
 * afterwards fails the build with a BuildRuleException listing the files. With nothing tracked,
 * the task returns at once.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.panel.BuildProgressWindow;
import com.alvilia.imogen.error.BuildRuleException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class CheckReadOnlyTask extends BuildTask
{
	@Override
	public CommandResult execute(BuildRunner ctx) throws BuildRuleException
	{
		Workspace workspace = ctx.getContext();
		if (workspace.getTrackedResources().isEmpty())
		{
			return null;
		}

		if (ctx.getOptions().isSkipReadOnly())
		{
			// A set, so each job is logged and removed once even when it produces several
			// read-only files.
			Set invalid = new HashSet();

			for (Iterator i = workspace.getTrackedResources().iterator(); i.hasNext();)
			{
				BuildFile file = (BuildFile) i.next();
				BuildJob job = file.getJob();
				if (!invalid.contains(job))
				{
					Logger2.getInstance().log("Skipping '" + job.getName() + "': " + file + " is read-only");
					invalid.add(job);
				}
			}

			for (Iterator i = invalid.iterator(); i.hasNext();)
			{
				BuildJob job = (BuildJob) i.next();
				job.getReport().remove(job);
			}
		}
		else if (ctx.getOptions().isDeleteReadOnly())
		{
			// deleteFiles removes each deleted file from the tracked collection. A non-empty
			// collection afterwards therefore means some deletes failed, and errors holds their
			// list.
			String errors = deleteFiles(workspace);

			// * If any could not be deleted, fail with the list
			if (workspace.getTrackedResources().size() > 0)
			{
				throw new BuildRuleException(errors.toString());
			}
		}
		else
		{
			BuildProgressWindow listener = ctx.getListener();
			if (listener != null)
			{
				// The prompt is run through the listener; if it leaves no tracked files, the check
				// passes.
				listener.runSync(new ReadOnlyPromptTask(this, listener, workspace));
				if (workspace.getTrackedResources().size() <= 0)
				{
					return null;
				}
			}

			// Reached when there is no progress window, or when the prompt left files behind.
			throwReadOnlyError(workspace);
		}

		return null;
	}

	private static void throwReadOnlyError(Workspace workspace) throws BuildRuleException
	{
		String msg = "Read-only intermediate files were found:";

		for (Iterator r = workspace.getTrackedResources().iterator(); r.hasNext();)
		{
			BuildFile file = (BuildFile) r.next();
			msg += "\n  " + file.getFullPath();
		}

		throw new BuildRuleException(msg);
	}

	/**
	 * Deletes the tracked files, invalidating each success and removing it from the collection
	 * through the iterator. Returns null when all are gone, otherwise a message listing the
	 * canonical paths that remain.
	 */
	static String deleteFiles(Workspace workspace)
	{
		// The loop test tries-- > 0 runs after each pass and sees 3, 2, 1, then 0. A first pass
		// plus three retries gives at most four delete passes.
		int tries = 3;
		do
		{
			// * Delete read-only files
			for (Iterator i = workspace.getTrackedResources().iterator(); i.hasNext();)
			{
				BuildFile file = (BuildFile) i.next();
				if (file.getFile().delete())
				{
					file.invalidate();
					Logger2.getInstance().log("Deleted " + file.getFullPath());

					i.remove();
				}
			}

			// * Couldn't delete, try garbage collecting
			if (!workspace.getTrackedResources().isEmpty())
			{
				try
				{
					// The one-second wait and the gc run whenever files remain, including after
					// the last pass.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}

				System.gc();
			}
		}
		while (!workspace.getTrackedResources().isEmpty() && tries-- > 0);

		// * Build an error message if necessary
		if (!workspace.getTrackedResources().isEmpty())
		{
			StringBuilder errors = new StringBuilder();

			errors.append("The following files could not be deleted:\n\n");
			for (Iterator i = workspace.getTrackedResources().iterator(); i.hasNext();)
			{
				BuildFile file = (BuildFile) i.next();
				errors.append(file.getCanonicalPath());
				errors.append("\n");
			}

			return errors.toString();
		}

		return null;
	}

	@Override
	public String toString()
	{
		return "Checking Read Only Files";
	}
}
