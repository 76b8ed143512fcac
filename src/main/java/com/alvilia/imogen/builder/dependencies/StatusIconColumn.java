/*
 * Icon-only table column that shows each job's state with icons held by the JobsPanel and sorts
 * rows by that state.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.ui.ColumnSpec;

import org.eclipse.swt.graphics.Image;

final class StatusIconColumn extends ColumnSpec {
  private JobsPanel owner;

  StatusIconColumn(JobsPanel jobsPanel, String name, int size) {
    super(name, 24);
    this.owner = jobsPanel;
  }

  @Override
  public final Comparable getSortKey(Object object) {
    Job build = (Job)object;
    // Rows sort by the state constants' natural order, which for an enum is declaration order.
    return build.getState();
  }

  @Override
  public final String getText(Object object) {
    // Null text leaves the cell showing only the icon.
    return null;
  }

  @Override
  public final Image getImage(Object object) {
    Job model = (Job)object;

    // Each of the four listed states maps to one panel icon, and any other state gets no icon.
    switch (model.getState()) {
    case Succeeded:
      return this.owner.tickImage;
    case Failed:
      return this.owner.exclamationImage;
    case Building:
      return this.owner.lightningImage;
    case Waiting:
      return this.owner.hourglassImage;
    }
    return null;
  }
}
