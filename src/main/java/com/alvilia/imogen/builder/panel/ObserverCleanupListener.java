package com.alvilia.imogen.builder.panel;

import com.alvilia.util.ModelObserver;

import java.util.Observer;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ObserverCleanupListener implements DisposeListener
{
    private CoordinatorPanel owner;
    private final ModelObserver statusObserver;
    private final Observer logObserver;

    ObserverCleanupListener(CoordinatorPanel panel,
                           ModelObserver statusObserver, Observer updater)
    {
        this.owner = panel;
        this.statusObserver = statusObserver;
        this.logObserver = updater;
    }

    /**
     * Detaches the observers the panel uses, so the recruiter, its log and the host registry no longer
     * hold or notify them after the panel is disposed.
     */
    public final void widgetDisposed(DisposeEvent event)
    {
        owner.coordinatorSource.deleteObserver(statusObserver);
        owner.coordinatorSource.getMessages().deleteObserver(logObserver);
        owner.coordinatorSource.getHostRegistry().deleteObserver(statusObserver);
    }
}
