package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.builder.BuildManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Releases the chooser's lists, scheduler and peer tracking once its widget is disposed.
 */
final class DisposeHandler implements DisposeListener {

    private final BuildManager context;
    private PeerChooser session;

    DisposeHandler(PeerChooser target, BuildManager context) {
        this.session = target;
        this.context = context;
    }

    /**
     * Runs when the chooser's widget is disposed. The scheduler paused here is the one the
     * BuildManager hands out, not one owned by the chooser.
     */
    public final void widgetDisposed(final DisposeEvent disposeEvent) {

        session.availableList.dispose();
        session.unavailableList.dispose();

        context.getScheduler().pause();
        session.peerManager.close();

        session.peerModel.shutdown();
    }
}
