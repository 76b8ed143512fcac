/*
 * Table column that names, for each job, the dependent job that needs it, found through the
 * panel's builder.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.errors.BuildException;
import com.alvilia.imogen.ui.ColumnSpec;

final class TargetColumn extends ColumnSpec {
  private JobsPanel owner;

  TargetColumn(JobsPanel jobsPanel, String name, int size) {
    super(name, 100);
    this.owner = jobsPanel;
  }

  /**
   * Returns "-" when no dependent is found. A BuildException is shown as its message instead of
   * escaping from the table's label code.
   */
  private String displayNameOf(Job build) {
    try {
      Job dep = build.findNeedingDependent(this.owner.builder);
      return (dep == null) ? "-" : dep.getLabel();
    } catch (BuildException be) {
      return be.getMessage();
    }
  }

  @Override
  public final String getText(Object object) {
    Job build = (Job)object;
    return displayNameOf(build);
  }
}
