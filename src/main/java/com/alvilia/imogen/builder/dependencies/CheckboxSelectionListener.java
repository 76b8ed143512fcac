/*
 * Sets the worker version tree's sorting to match a checkbox, then redraws the tree.
 */
package com.alvilia.imogen.builder.dependencies;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

final class CheckboxSelectionListener extends SelectionAdapter {
  private final WorkerVersionTreeModel panel;
  private final Button button;

  CheckboxSelectionListener(DependencyDialog parent, WorkerVersionTreeModel panel, Button button) {
    this.panel = panel;
    this.button = button;
  }

  /**
   * The flag is set before refreshView so the redraw uses the new sort state. The checkbox's
   * current selection decides the flag, not anything carried in the event.
   */
  public final void widgetSelected(SelectionEvent e) {
    this.panel.setSorted(this.button.getSelection());
    this.panel.refreshView();
  }
}
