package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.jobs.JobList;

final class DisplayResultAction implements Runnable
{
    private BuildProgressWindow owner;
    private final JobList result;

    DisplayResultAction(BuildProgressWindow this$0, JobList result)
    {
        this.owner = this$0;
        this.result = result;
    }

    public final void run()
    {
        // jobsView is null until buildTabs has run, so a result arriving before then is dropped.
        if (owner.jobsView != null)
        {
            owner.jobsView.setInput(result);
        }
    }
}
