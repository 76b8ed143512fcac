package com.alvilia.imogen.ui.progress;

import com.alvilia.imogen.builder.TimeoutScheduler;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Permits a RateMeter to clean up when it is disposed.
 */
final class RateDisposeListener implements DisposeListener {

    /**
     * Owning RateMeter that shall be cleaned up.
     */
    private RateMeter owner;

    /**
     * Constructs a new disposer for the RateMeter.
     * 
     * @param owner Owning RateMeter.
     */
    RateDisposeListener(RateMeter owner) {
        this.owner = owner;
    }

    @Override
    public final void widgetDisposed(DisposeEvent event) {
        // Without this cancel, the scheduler would keep firing onTimeout for a meter whose widget
        // is gone.
        TimeoutScheduler.getInstance().cancel(owner);
    }
}
