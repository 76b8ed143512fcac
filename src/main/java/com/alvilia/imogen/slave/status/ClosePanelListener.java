/*
 * Disposes the status panel when the button it listens to is selected.
 */
package com.alvilia.imogen.slave.status;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ClosePanelListener extends SelectionAdapter
{
  private StatusPanel panel;

  ClosePanelListener(StatusPanel panel)
  {
    this.panel = panel;
  }

  public final void widgetSelected(SelectionEvent e) {
    this.panel.dispose();
  }
}
