/*
 * Observer that answers every notification, whatever its source or argument, by calling the
 * progress window's static refreshDisplay.
 */
package com.alvilia.imogen.builder.panel;

import java.util.Observable;
import java.util.Observer;

final class RefreshObserver
    implements Observer
{
  private BuildProgressWindow window;
  
  RefreshObserver(BuildProgressWindow window)
  {
    this.window = window;
  }
  
  public final void update(Observable observable, Object obj)
  {
    BuildProgressWindow.refreshDisplay(this.window);
  }
}
