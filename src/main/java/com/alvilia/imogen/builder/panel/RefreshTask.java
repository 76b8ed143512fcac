/*
 * Runnable that sets the builder's current worker pool as the hosts view's input; it does nothing
 * if the shell is disposed or there is no pool.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.WorkerPool;

final class RefreshTask
    implements Runnable
{
  private BuildProgressWindow window;
  
  RefreshTask(BuildProgressWindow window)
  {
    this.window = window;
  }
  
  public final void run()
  {
    if (!this.window.isShellDisposed())
    {
      WorkerPool pool = this.window.builder.getWorkerPool();
      if (pool != null) {
        this.window.hostsView.setInput(pool);
      }
    }
  }
}
