/*
 * When the widget is disposed, unregisters the jobs view from its queue's listeners, so the queue
 * stops calling a disposed view.
 */
package com.alvilia.imogen.builder.panel;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class PanelDisposeListener
    implements DisposeListener
{
  private JobsView jobsView;
  
  PanelDisposeListener(JobsView jobsView)
  {
    this.jobsView = jobsView;
  }
  
  public final void widgetDisposed(DisposeEvent event)
  {
    this.jobsView.queue.removeListener(this.jobsView);
  }
}
