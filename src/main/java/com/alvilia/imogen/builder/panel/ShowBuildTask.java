/*
 * Adds one build as a new row to the jobs view when run, unless the view's control is disposed; as
 * an SWT widget call, it has to run on the UI thread.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.BuildInfo;

final class ShowBuildTask
    implements Runnable
{
  private final JobsView jobsView;
  private final BuildInfo info;
  
  ShowBuildTask(JobsView jobsView, BuildInfo info)
  {
    this.jobsView = jobsView;
    this.info = info;
  }
  
  public final void run()
  {
    if (!this.jobsView.getControl().isDisposed()) {
      this.jobsView.add(new Object[]{this.info});
    }
  }
}
