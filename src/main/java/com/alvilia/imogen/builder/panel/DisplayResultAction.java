package com.alvilia.imogen.builder.panel;

import java.util.List;

final class DisplayResultAction implements Runnable
{
    private BuildProgressWindow owner;
    private final List result;

    DisplayResultAction(BuildProgressWindow this$0, List result)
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
