/*
 * Each time it is selected, relabels the cancel button from the close-when-finished checkbox:
 * "Cancel" while the box is checked, "Stop" while it is not.
 */
package com.alvilia.imogen.builder.panel;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class StopButtonListener
    extends SelectionAdapter
{
  private BuildProgressWindow window;
  
  StopButtonListener(BuildProgressWindow window)
  {
    this.window = window;
  }
  
  public final void widgetSelected(SelectionEvent event)
  {
    if (this.window.closeWhenFinishedButton.getSelection()) {
      this.window.cancelButton.setText("Cancel");
    } else {
      this.window.cancelButton.setText("Stop");
    }
  }
}
