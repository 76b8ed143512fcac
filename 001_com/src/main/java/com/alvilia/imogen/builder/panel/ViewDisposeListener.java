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
    // The window stops listening before the build is cancelled. The images are OS resources and
    // must be disposed explicitly.
    this.window.buildManager.removeListener(this.window);
    this.window.leftImage.dispose();
    this.window.awaitStart.dispose();
    this.window.rightImage.dispose();
    this.window.buildManager.cancel();
  }
}
