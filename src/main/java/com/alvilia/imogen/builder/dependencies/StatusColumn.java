/*
 * Table column that gives each job's outcome as text.
 */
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
    // A job with no result yet shows "-". Otherwise the result's failed flag picks Failed or
    // Succeeded.
    if (build.getResult() == null)
      return "-";

    return build.getResult().failed() ? "Failed" : "Succeeded";
  }
}
