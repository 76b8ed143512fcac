package com.alvilia.imogen.builder.timeline;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Disposes of the colours and off-screen resources kept by the
 * {@link Timeline}.
 */
final class TimelineDisposeListener implements DisposeListener
{
  private Timeline timeline;

  TimelineDisposeListener(Timeline timeline)
  {
    this.timeline = timeline;
  }

  /**
   * Colours made by the Timeline constructor are SWT resources, so they are freed here along with
   * the background and the off-screen buffer.
   */
  public final void widgetDisposed(DisposeEvent event)
  {
    for (int i = 0; i < timeline.colors.length; i++)
    {
      timeline.colors[i].dispose();
    }

    timeline.background.dispose();
    timeline.disposeBuffer();
  }

}
