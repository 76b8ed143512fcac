package com.alvilia.imogen.builder.panel;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class WriterDisposeListener implements DisposeListener
{
    private BuildRunner owner;

    WriterDisposeListener(BuildRunner runner)
    {
        this.owner = runner;
    }

    /**
     * Stops the runner's command launcher once the widget it belongs to is disposed.
     */
    public final void widgetDisposed(DisposeEvent event)
    {
        this.owner.launcher.stop();
    }
}
