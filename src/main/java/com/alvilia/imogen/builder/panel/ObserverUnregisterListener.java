/*
 * On disposal, removes one model observer from both the remote cache singleton and the shared
 * build statistics, so neither calls it after the widget is gone; the window argument is not
 * stored.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.RemoteCache;
import com.alvilia.imogen.builder.BuildStatistics;
import com.alvilia.util.ModelObserver;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ObserverUnregisterListener
    implements DisposeListener
{
  private final ModelObserver observer;
  
  ObserverUnregisterListener(BuildProgressWindow window, ModelObserver observer)
  {
    this.observer = observer;
  }
  
  public final void widgetDisposed(DisposeEvent event)
  {
    RemoteCache.getInstance().deleteObserver(this.observer);
    BuildStatistics.instance.deleteObserver(this.observer);
  }
}
