/*
 * Keeps the control panel's status bar in step with an options table: each selection change writes
 * the selected option's help text there, and an empty selection blanks it.
 */
package com.alvilia.imogen.slave.settings;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;

final class SelectionChangedListener implements ISelectionChangedListener {
  private final ControlPanel panel;

  SelectionChangedListener(OptionsTab optionsTab, ControlPanel panel) {
    this.panel = panel;
  }

  public final void selectionChanged(SelectionChangedEvent event) {
    // Shows the selected entry's label in the status bar, or clears it.
    if (!event.getSelection().isEmpty()) {
      // Only the first selected row counts, and the cast holds because OptionsTab's getElements
      // supplies OptionEntry rows.
      OptionEntry entry = (OptionEntry) ((IStructuredSelection) event.getSelection()).getFirstElement();
      panel.getStatusLabel().setText(entry.option.getHelp());
    } else {
      panel.getStatusLabel().setText("");
    }
  }
}
