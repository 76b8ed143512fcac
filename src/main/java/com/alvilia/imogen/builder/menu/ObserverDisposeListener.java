/*
 * Removes an observer from a worker when the widget this listener is registered on is disposed, so
 * the worker no longer notifies that observer afterward.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.slaves.Worker;

import java.util.Observer;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ObserverDisposeListener implements DisposeListener {
   private final Worker worker;
   private final Observer observer;

   ObserverDisposeListener(WatchConsole console, Worker worker, Observer observer) {
      this.worker = worker;
      this.observer = observer;
   }

   public final void widgetDisposed(DisposeEvent event) {
      this.worker.deleteObserver(this.observer);
   }
}
