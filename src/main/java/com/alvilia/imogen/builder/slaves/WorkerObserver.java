/*
 * Observer that, when notified with a String, looks it up in the worker's timer and stores any
 * position other than -1 in the worker's index field; other notifications are ignored.
 */
package com.alvilia.imogen.builder.slaves;

import java.util.Observable;
import java.util.Observer;

final class WorkerObserver implements Observer
{
    private Worker worker;

    WorkerObserver(final Worker worker) {
        super();
        this.worker = worker;
    }

    @Override
    public final void update(final Observable eventSource, final Object object) {
        if (object instanceof String) {
            final int timerIndex = (int)this.worker.timer.lookup((String)object);
            if (timerIndex != -1) {
                this.worker.index = timerIndex;
            }
        }
    }
}
