/*
 * Forwards worker added and changed notifications to the progress window's static refreshDisplay;
 * removals are ignored and cause no refresh, so a removed worker stays shown until a later add or
 * change.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.WorkerListener;

final class BuildListener
    implements WorkerListener
{
  private BuildProgressWindow window;
  
  BuildListener(BuildProgressWindow window)
  {
    this.window = window;
  }
  
  public final void onAdded(BuildInfo info)
  {
    BuildProgressWindow.refreshDisplay(this.window);
  }
  
  public final void onRemoved(BuildInfo info) {}
  
  public final void onChanged(BuildInfo info)
  {
    BuildProgressWindow.refreshDisplay(this.window);
  }
}
