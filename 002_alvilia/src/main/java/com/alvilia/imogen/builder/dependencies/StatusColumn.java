package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.ui.ColumnSpec;

final class StatusColumn extends ColumnSpec {
  StatusColumn(JobsPanel jobsPanel, String name, int size) {
    super(name, 100);
  }

  @Override
  public final String getText(Object object) {
    Job build = (Job)object;
    // A job with no result shows "-" rather than Failed or Succeeded.
    if (build.getState2() == null)
      return "-";

    return build.getState2().failed() ? "Failed" : "Succeeded";
  }
}
