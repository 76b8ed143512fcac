/*
 * Handles the workspace's file list, whose entries this task's log and error messages treat as
 * read-only files, according to the build options. Skip mode drops every job owning such a file.
 * Delete mode tries to remove the files and throws a BuildException if any survive. Otherwise a
 * prompt in the progress window may resolve them, and any files left after it, or all of them when
 * there is no window, abort the build with a BuildException listing their names. An empty list
 * returns at once.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.dependencies.BuildProgressWindow;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.exceptions.BuildException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class CheckReadOnlyTask extends BuildTask
{
    @Override
    public final String execute(Builder builder) throws BuildException
    {
        Workspace workspace = builder.getWorkspace();

        if (workspace.getFileList().isEmpty())
        {
            return null;
        }
        else if (builder.getOptions().isSkipReadOnly())
        {
            // build a list of jobs to remove
            Set jobsToRemove = new HashSet();
            for (Iterator i = workspace.getFileList().iterator(); i.hasNext();)
            {
                Resource file = (Resource)i.next();
                Job job = file.getJob();
                // The set keeps a job that owns several listed files from being logged and removed
                // more than once.
                if (!jobsToRemove.contains(job))
                {
                    Logger2.getInstance().print("Skipping '" + job.getLabel() + "': " + file + " is read-only");
                    jobsToRemove.add(job);
                }
            }

            for (Iterator i = jobsToRemove.iterator(); i.hasNext();)
            {
                Job job = (Job)i.next();
                job.getOwner().remove(job);
            }
        }
        else if (builder.getOptions().isDeleteReadOnly())
        {
            // deleteFiles returns a message only when files remain, so the size check below
            // decides whether that message is thrown.
            String errorMessage = deleteFiles(workspace);
            if (workspace.getFileList().size() > 0)
            {
                throw new BuildException(errorMessage.toString());
            }
        }
        else
        {
            BuildProgressWindow window = builder.getWindow();
            if (window != null)
            {
                // After the prompt has run through runSync, an emptied file list counts as
                // resolved and the build continues.
                window.runSync(new ReadOnlyPrompt(this, window, workspace));

                if (workspace.getFileList().size() <= 0)
                {
                    return null;
                }
            }

            throwReadOnlyError(workspace);
        }

        return null;
    }

    private static void throwReadOnlyError(Workspace workspace) throws BuildException
    {
        String errorMessage = "Read-only intermediate files were found:";
        for (Iterator i = workspace.getFileList().iterator(); i.hasNext();)
        {
            Resource file = (Resource)i.next();
            errorMessage += "\n  " + file.getFullName();
        }
        throw new BuildException(errorMessage);
    }

    /**
     * Deletes every listed file, removes each deleted one from the workspace list, and retries the
     * rest. With retries starting at 3, the do-while allows at most four passes: the check after
     * each pass reads 3, 2, 1, and stops when it reads 0. Returns null when the list ends empty,
     * otherwise a message with each remaining canonical path.
     */
    static String deleteFiles(Workspace workspace)
    {
        int retries = 3;

        do
        {
            for (Iterator i = workspace.getFileList().iterator(); i.hasNext();)
            {
                Resource file = (Resource)i.next();

                if (file.getFile().delete())
                {
                    file.invalidate();
                    Logger2.getInstance().print("Deleted " + file.getFullName());
                    i.remove();
                }
            }

            if (!workspace.getFileList().isEmpty())
            {
                // Wait and collect garbage so unreferenced streams can be finalized before retrying
                try
                {
                    // An interrupted sleep is ignored and the retry proceeds.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                }

                System.gc();
            }
        }
        while (!workspace.getFileList().isEmpty() && (retries-- > 0));

        if (workspace.getFileList().isEmpty())
        {
            return null;
        }

        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("The following files could not be deleted:\n\n");
        for (Iterator i = workspace.getFileList().iterator(); i.hasNext();)
        {
            Resource file = (Resource)i.next();
            errorMessage.append(file.getCanonicalPath2());
            errorMessage.append("\n");
        }

        return errorMessage.toString();
    }

    @Override
    public final String toString()
    {
        return "Checking Read Only Files";
    }
}
