package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.builder.BuildManager;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Releases the chooser's lists, scheduler and peer tracking once its widget is disposed.
 */
final class DisposeHandler implements DisposeListener {

    private final BuildManager context;
    private PeerChooser chooser;

    DisposeHandler(PeerChooser chooser, BuildManager context) {
        this.chooser = chooser;
        this.context = context;
    }

    /**
     * Runs when the chooser's widget is disposed. The scheduler paused here is the one the
     * BuildManager hands out, not one owned by the chooser.
     */
    public final void widgetDisposed(final DisposeEvent disposeEvent) {

        chooser.availableList.dispose();
        chooser.unavailableList.dispose();

        context.getScheduler().pause();
        chooser.peerManager.close();

        chooser.peerModel.shutdown();
    }
}
