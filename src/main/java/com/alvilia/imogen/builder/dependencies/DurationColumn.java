/*
 * Table column that shows when each job started and sorts rows by that start time.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.collect.AddressUtils;

final class DurationColumn extends ColumnSpec {
  DurationColumn(JobsPanel jobsPanel, String name, int size) {
    super(name, 100);
  }

  @Override
  public final Comparable getSortKey(Object object) {
    Job build = (Job)object;
    // The long is boxed to a Long, so sorting is numeric, and jobs with a start time of 0 come
    // first in ascending order.
    return build.getStartTime();
  }

  @Override
  public final String getText(Object object) {
    Job build = (Job)object;
    long start = build.getStartTime();
    // A start time of zero shows as an empty cell rather than a formatted time.
    return (start == 0L) ? "" : AddressUtils.formatTime(start);
  }
}
