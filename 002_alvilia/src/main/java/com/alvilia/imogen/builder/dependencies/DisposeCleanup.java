package com.alvilia.imogen.builder.dependencies;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class DisposeCleanup implements DisposeListener
{
    private ExecuteJob owner;

    DisposeCleanup(ExecuteJob this$0)
    {
        this.owner = this$0;
    }

    /**
     * Shuts down the job's executor once the widget it belongs to is disposed.
     */
    public final void widgetDisposed(DisposeEvent arg0)
    {
        this.owner.executor.stop();
    }
}
