/*
 * Runs a panel's shutdown when the widget this listener is attached to is disposed, by passing the
 * stored panel to the static SlaveDashboard.shutdown.
 */
package com.alvilia.imogen.slave.actions;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class DisposeHandler
  implements DisposeListener
{
  private SlaveDashboard panel;

  DisposeHandler(SlaveDashboard panel)
  {
    this.panel = panel;
  }

  public final void widgetDisposed(DisposeEvent e) {
    SlaveDashboard.shutdown(this.panel);
  }
}
