/*
 * Runs ControlPanel.apply when OK is selected. That saves the user settings, disposes the shell
 * and then reinitializes GlobalOptions.
 */
package com.alvilia.imogen.slave.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listener for the OK button.
 * 
 */
final class OkListener extends SelectionAdapter {
  private ControlPanel panel;

  OkListener(ControlPanel panel) {
    this.panel = panel;
  }

  @Override
  public final void widgetSelected(SelectionEvent e) {
    panel.apply();
  }
}
