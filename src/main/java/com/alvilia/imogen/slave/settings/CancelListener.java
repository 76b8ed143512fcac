/*
 * Closes the control panel when Cancel is selected, by disposing its shell through
 * ControlPanel.close, so no settings are saved.
 */
package com.alvilia.imogen.slave.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listener for the Cancel button.
 * 
 */
final class CancelListener extends SelectionAdapter {
  private ControlPanel panel;

  CancelListener(ControlPanel panel) {
    this.panel = panel;
  }

  @Override
  public final void widgetSelected(SelectionEvent e) {
    panel.close();
  }
}
