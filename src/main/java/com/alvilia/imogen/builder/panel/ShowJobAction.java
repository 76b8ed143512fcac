package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.job2.BuildJob;

final class ShowJobAction implements Runnable
{
    private BuildProgressWindow owner;
    private final BuildJob job;

    ShowJobAction(BuildProgressWindow window, BuildJob job)
    {
        this.owner = window;
        this.job = job;
    }

    /**
     * Posted from updateJob, so the jobs panel is updated on the display thread.
     */
    public final void run()
    {
        owner.jobsView.refresh(job);
    }
}
