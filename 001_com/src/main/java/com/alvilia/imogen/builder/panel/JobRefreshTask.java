package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.job2.BuildJob;

import java.util.List;

/**
 * Posted by the build thread: either sets the jobs listed in the window's Jobs tab, or updates the
 * row of one job that changed state. A job update also drops the start cursor.
 */
final class JobRefreshTask implements Runnable
{
    private BuildProgressWindow window;
    private final BuildJob job;
    private final List jobs;

    JobRefreshTask(BuildProgressWindow window, BuildJob job)
    {
        this.window = window;
        this.job = job;
        this.jobs = null;
    }

    JobRefreshTask(BuildProgressWindow window, List jobs)
    {
        this.window = window;
        this.job = null;
        this.jobs = jobs;
    }

    public final void run()
    {
        // This may run after the window closes; nothing is done then.
        if (window.isShellDisposed())
        {
            return;
        }
        if (jobs != null)
        {
            window.jobTable.setInput(jobs);
        }
        else
        {
            window.getShell().setCursor(null);
            // Jobs that are not listed yet are only shown once the list is set.
            if (window.jobTable.getInput() != null)
            {
                window.jobTable.refresh(job);
            }
        }
    }
}
