package com.alvilia.imogen.builder.panel;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ViewDisposeListener
    implements DisposeListener
{
  private BuildProgressWindow window;
  
  ViewDisposeListener(BuildProgressWindow window)
  {
    this.window = window;
  }
  
  public final void widgetDisposed(DisposeEvent event)
  {
    // The window stops listening before the build is cancelled. The colours and the font are OS
    // resources and must be disposed explicitly.
    this.window.builder.removeListener(this.window);
    this.window.whiteColor.dispose();
    this.window.blackColor.dispose();
    this.window.courierFont.dispose();
    this.window.builder.cancel();
  }
}
