/*
 * Table column that shows each job's reason snapshot at a width of 220.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.ui.ColumnSpec;

final class DescriptionColumn extends ColumnSpec {
  DescriptionColumn(JobsPanel jobsPanel, String name, int size) {
    super(name, 220);
  }

  @Override
  public final String getText(Object object) {
    Job build = (Job)object;
    return build.getReasonSnapshot();
  }
}
