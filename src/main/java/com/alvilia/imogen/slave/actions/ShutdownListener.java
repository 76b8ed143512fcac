package com.alvilia.imogen.slave.actions;

import com.alvilia.collect.RunnableObserver;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Detaches the observer, clears the slave list and stops the background
 * tasks when the panel is disposed.
 */
final class ShutdownListener implements DisposeListener {

    private SlavePanel owner;
    
    private final RunnableObserver observer;

    ShutdownListener (SlavePanel owner, RunnableObserver observer ) {
        this.owner = owner;
        this.observer = observer;
        
    }

    /**
     * Stops the refresh future and shuts down the executor.
     */
    public final void widgetDisposed(DisposeEvent e) {

        // Detach first, so any notification raised by clear() no longer reaches the status
        // observer.
        owner.slaveList.deleteObserver(observer);
        owner.slaveList.clear();

        // cancel the refresh task
        owner.refreshFuture.cancel(true);

        // Tasks that never started are returned here; they are only logged, never run.
        List shutdownTasks = owner.executor.shutdownNow();
        for (Iterator it = shutdownTasks.iterator(); it.hasNext();) {
            Runnable r = (Runnable)it.next();
            if (SlavePanel.logger.h()) {
                SlavePanel.logger.b("Shutting down: " + r);
            }
        }

        owner.boundsStore.save();
    }
}
