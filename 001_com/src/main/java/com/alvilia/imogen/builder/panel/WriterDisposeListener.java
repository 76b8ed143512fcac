package com.alvilia.imogen.builder.panel;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Stops the runner's command launcher when its window is closed, so a running command does not
 * outlive the window.
 */
final class WriterDisposeListener implements DisposeListener
{
    private BuildRunner owner;

    WriterDisposeListener(BuildRunner owner)
    {
        this.owner = owner;
    }

    public final void widgetDisposed(DisposeEvent event)
    {
        owner.launcher.stop();
    }
}
