/*
 * Passes the list given to setTargets to the jobs table on the display thread, while setTargets
 * waits in syncExec.
 */
package com.alvilia.imogen.builder.panel;

import java.util.List;

final class DisplayResultAction implements Runnable
{
    private BuildProgressWindow owner;
    private final List result;

    DisplayResultAction(BuildProgressWindow window, List result)
    {
        this.owner = window;
        this.result = result;
    }

    public final void run()
    {
        // jobsView is null until buildTabs has run, and the list is then dropped.
        if (owner.jobsView != null)
        {
            owner.jobsView.setInput(result);
        }
    }
}
