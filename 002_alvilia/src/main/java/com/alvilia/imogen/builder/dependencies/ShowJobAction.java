package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.jobs.Job;

final class ShowJobAction implements Runnable
{
    private BuildProgressWindow owner;
    private final Job job;

    ShowJobAction(BuildProgressWindow this$0, Job job)
    {
        this.owner = this$0;
        this.job = job;
    }

    /**
     * Posted from jobFinished, so the jobs panel is updated on the display thread.
     */
    public final void run()
    {
        owner.jobsView.refresh(job);
    }
}
