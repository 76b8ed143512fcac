/*
 * Pushes the builder's current worker pool into the progress window's hosts view.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.WorkerPool;

final class ViewRefreshRunnable implements Runnable {
  private BuildProgressWindow view;

  ViewRefreshRunnable(BuildProgressWindow view) {
    this.view = view;
  }

  public final void run() {
    // Skips all work after the shell is disposed, and leaves the hosts view unchanged while the
    // builder has no pool.
    if (!this.view.getShell().isDisposed()) {
      WorkerPool pool = this.view.builder.getWorkerPool();
      if (pool != null)
        this.view.hostsView.setWorkerPool(pool);
    }
  }
}
