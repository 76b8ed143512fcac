/*
 * Refreshes one build's row in the jobs view when run, unless the view's control is disposed; as
 * an SWT widget call, it has to run on the UI thread.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.BuildInfo;

final class ShowBuildRunnable
    implements Runnable
{
  private JobsView jobsView;
  private final BuildInfo info;
  
  ShowBuildRunnable(JobsView jobsView, BuildInfo info)
  {
    this.jobsView = jobsView;
    this.info = info;
  }
  
  public final void run()
  {
    if (!this.jobsView.getControl().isDisposed()) {
      this.jobsView.refresh(this.info);
    }
  }
}
