/*
 * Shows the failed-jobs list in the analysis tab; analyseError runs it through runSync only when
 * the first failure arrives.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.NodeCollection;

import org.eclipse.swt.widgets.TabItem;

final class ShowFailedJobs implements Runnable
{
    private BuildProgressWindow owner;

    ShowFailedJobs(BuildProgressWindow window)
    {
        this.owner = window;
    }

    public final void run()
    {
        owner.analysisView.setInput(new NodeCollection("Failed Jobs", owner.jobsList));
        owner.tabFolder.setSelection(new TabItem[]{owner.analysisTab});
        // With the box unchecked, FinishedAction keeps the window open so the failures remain
        // visible.
        owner.closeWhenFinishedButton.setSelection(false);
    }
}
