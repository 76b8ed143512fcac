/*
 * Disposes the panel's gray Color when its shell is disposed, because SWT colors created with new
 * need explicit disposal.
 */
package com.alvilia.imogen.slave.settings;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ShellDisposeListener implements DisposeListener {
  private ControlPanel panel;

  ShellDisposeListener(ControlPanel panel) {
    this.panel = panel;
  }

  public final void widgetDisposed(DisposeEvent e) {
    panel.getGrayColor().dispose();
  }
}
