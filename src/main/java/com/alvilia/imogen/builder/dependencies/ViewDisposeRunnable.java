/*
 * When run, refreshes one worker's entry in a JobStatusView.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Worker;

final class ViewDisposeRunnable implements Runnable {
  private JobStatusView view;
  private final Worker component;

  ViewDisposeRunnable(JobStatusView view, Worker component) {
    this.view = view;
    this.component = component;
  }

  public final void run() {
    // Does nothing once the view's control is disposed, because SWT widgets cannot be used after
    // disposal.
    if (!this.view.getControl().isDisposed())
      this.view.refreshWorker(this.component);
  }
}
