/*
 * On disposal, detaches a worker listener from the pool and an observer from the pool's factory; a
 * null pool means nothing is detached, and the window argument is not stored.
 */
package com.alvilia.imogen.builder.panel;

import java.util.Observer;

import com.alvilia.imogen.builder.remote.WorkerListener;
import com.alvilia.imogen.builder.remote.WorkerPool;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ObserverCleanupListener2
    implements DisposeListener
{
  private final WorkerPool pool;
  private final WorkerListener listener;
  private final Observer observer;
  
  ObserverCleanupListener2(BuildProgressWindow window, WorkerPool pool, WorkerListener listener, Observer observer)
  {
    this.pool = pool;
    this.listener = listener;
    this.observer = observer;
  }
  
  public final void widgetDisposed(DisposeEvent event)
  {
    if (this.pool != null)
    {
      this.pool.removeListener(this.listener);
      this.pool.getFactory().deleteObserver(this.observer);
    }
  }
}
