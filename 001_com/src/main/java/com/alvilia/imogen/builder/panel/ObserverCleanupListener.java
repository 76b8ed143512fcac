package com.alvilia.imogen.builder.panel;

import com.alvilia.util.ModelObserver;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Detaches the coordinator panel's observers from the recruiter, its host registry and its
 * messages when the panel is disposed.
 */
final class ObserverCleanupListener implements DisposeListener
{
    private CoordinatorPanel panel;
    private final ModelObserver statusObserver;
    private final OutputTextUpdater messageObserver;

    ObserverCleanupListener(CoordinatorPanel panel, ModelObserver statusObserver, OutputTextUpdater messageObserver)
    {
        this.panel = panel;
        this.statusObserver = statusObserver;
        this.messageObserver = messageObserver;
    }

    public final void widgetDisposed(DisposeEvent event)
    {
        panel.coordinatorSource.getLoad().deleteObserver(statusObserver);
        panel.coordinatorSource.deleteObserver(statusObserver);
        panel.coordinatorSource.getMessages().deleteObserver(messageObserver);
    }
}
