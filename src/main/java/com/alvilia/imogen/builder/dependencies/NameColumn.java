/*
 * Table column that shows each job's label at a width of 240.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.ui.ColumnSpec;

final class NameColumn extends ColumnSpec {
  NameColumn(JobsPanel jobsPanel, String name, int size) {
    super(name, 240);
  }

  @Override
  public final String getText(Object object) {
    Job build = (Job)object;
    return build.getLabel();
  }
}
