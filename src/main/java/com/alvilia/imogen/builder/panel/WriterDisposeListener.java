package com.alvilia.imogen.builder.panel;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class WriterDisposeListener implements DisposeListener
{
    private BuildRunner owner;

    WriterDisposeListener(BuildRunner this$0)
    {
        this.owner = this$0;
    }

    /**
     * Stops the runner's command launcher once the widget it belongs to is disposed.
     */
    public final void widgetDisposed(DisposeEvent arg0)
    {
        this.owner.launcher.stop();
    }
}
