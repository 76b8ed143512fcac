/*
 * Runs on demand to refresh the owning JobsView with one BuildInfo.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.BuildInfo;

final class BuildInfoRefresher implements Runnable
{
    private final BuildInfo buildInfo;
    private JobsView owner;

    BuildInfoRefresher(JobsView owner, BuildInfo buildInfo)
    {
        this.owner = owner;
        this.buildInfo = buildInfo;
    }

    public final void run()
    {
        // The refresh is skipped once the view's control is disposed.
        if (!owner.getControl().isDisposed())
        {
            owner.refresh((Object)buildInfo);
        }
    }
}
