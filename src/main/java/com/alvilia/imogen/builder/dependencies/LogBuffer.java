/*
 * Queues log lines and, when run, appends them to a progress window's output widget.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.collect.StringList;

final class LogBuffer implements Runnable {
  private StringList lines;
  private BuildProgressWindow view;

  LogBuffer(BuildProgressWindow view) {
    this.view = view;
    this.lines = new StringList();
  }

  /**
   * Both methods lock this object, so lines queued during a flush wait until it finishes. The
   * queue is cleared even when the widget is disposed, so those lines are discarded.
   */
  public final synchronized void run() {
    if (!this.view.output.isDisposed()) {
      for (int i = 0; i < this.lines.size(); ++i)
        this.view.output.append((String)this.lines.get(i));
    }
    this.lines.clear();
  }

  public final synchronized void append2(String line) {
    // Each queued entry carries its own trailing newline.
    this.lines.add(line + "\n");
  }
}
