package com.alvilia.imogen.builder.dependencies;

import com.alvilia.collect.RunnableObserver;
import com.alvilia.imogen.builder.slaves.HostRegistry;

import java.util.Observer;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ObserverCleanup implements DisposeListener
{
    private TeamStatusPanel owner;
    private final RunnableObserver statusObserver;
    private final Observer logObserver;

    ObserverCleanup(TeamStatusPanel this$0,
                           RunnableObserver statusObserver, Observer updater)
    {
        this.owner = this$0;
        this.statusObserver = statusObserver;
        this.logObserver = updater;
    }

    /**
     * Detaches the observers the panel uses, so the team, its log and the host registry no longer
     * hold or notify them after the panel is disposed.
     */
    public final void widgetDisposed(DisposeEvent arg0)
    {
        owner.team.deleteObserver(statusObserver);
        owner.team.getMessages().deleteObserver(logObserver);
        HostRegistry.getInstance().deleteObserver(statusObserver);
    }
}
