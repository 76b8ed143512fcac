package com.alvilia.imogen.builder.analysis;

import com.alvilia.util.ModelObserver;

import java.util.Observable;

import org.eclipse.swt.widgets.Display;

/**
 * Refreshes a {@link PeerList} on the display thread whenever the observed model changes.
 */
final class RefreshTask implements ModelObserver {
    
    private PeerList target;

    RefreshTask(final PeerList target) {
        this.target = target;
    }

    public final void update(Observable observable, Object arg) {
        // Model updates may come from any thread. The refresh is queued on the UI thread, and this
        // call does not wait for it.
        Display.getDefault().asyncExec(this);
    }

    public final void run() {
        target.refresh();
    }
}
