/*
 * Keeps the editor enabled only while Use default is unchecked. Checking the box reloads the
 * entry's default into the editor, while unchecking it leaves the value shown.
 */
package com.alvilia.imogen.slave.settings;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

final class UseDefaultListener implements SelectionListener {
  private OptionEditDialog dialog;

  UseDefaultListener(OptionEditDialog dialog) {
    this.dialog = dialog;
  }

  /**
   * The default-selection event is ignored.
   */
  public final void widgetDefaultSelected(SelectionEvent event) {
  }

  public final void widgetSelected(SelectionEvent event) {
    dialog.editor.setEnabled(!dialog.useDefault.getSelection());

    if (dialog.useDefault.getSelection()) {
      dialog.setValue(dialog.option.value);
    }
  }
}
