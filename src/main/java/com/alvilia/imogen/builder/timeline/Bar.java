package com.alvilia.imogen.builder.timeline;

/**
 * Represents a period that a {@link Track} was busy processing a request.  It
 * includes both start and end times, so that the <code>Timeline</code> knows
 * when to hide it.
 *
 * @see   Track
 */
public final class Bar
{
  String label;

  /**
   * Start and end are in hundredths of a second, from Timeline.elapsedTime.
   */
  int startTime;

  /**
   * -1 while the bar is still open.
   */
  int endTime;

  Bar(String label, int startTime)
  {
    this.label     = label;
    this.startTime = startTime;
    endTime = -1;
  }

}
