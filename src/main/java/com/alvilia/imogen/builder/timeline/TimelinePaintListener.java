/*
 * Passes each paint event to the timeline, requesting a scrolling partial redraw unless the dirty
 * flag calls for a full one.
 */
package com.alvilia.imogen.builder.timeline;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;

/**
 * Redraws the `timeline`.
 *
 * @see   Timeline
 */
final class TimelinePaintListener implements PaintListener
{
  private Timeline timeline;

  TimelinePaintListener(Timeline timeline)
  {
    this.timeline = timeline;
  }

  public final void paintControl(PaintEvent e)
  {
    timeline.paintTimeline(e, !timeline.dirty);
  }

}
