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
    // When close-when-finished is checked, or the checkbox is disabled, the build is also
    // finished. The abort happens in every case.
    if ((this.window.closeWhenFinished.getSelection()) || (!this.window.closeWhenFinished.getEnabled())) {
      this.window.finishBuild();
    }
    this.window.buildManager.abort("Build Cancelled");
  }
}
