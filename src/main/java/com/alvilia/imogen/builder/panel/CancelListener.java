package com.alvilia.imogen.builder.panel;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class CancelListener
    extends SelectionAdapter
{
  private BuildProgressWindow window;
  
  CancelListener(BuildProgressWindow window)
  {
    this.window = window;
  }
  
  public final void widgetSelected(SelectionEvent event)
  {
    // When close-when-finished is checked, or the checkbox is disabled, the window is also
    // closed. The abort happens in every case.
    if ((this.window.closeWhenFinishedButton.getSelection()) || (!this.window.closeWhenFinishedButton.getEnabled())) {
      this.window.close();
    }
    this.window.builder.abort("Build Cancelled");
  }
}
