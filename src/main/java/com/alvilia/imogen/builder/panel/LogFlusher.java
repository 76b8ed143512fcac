/*
 * Buffers log lines from any thread and, when run, appends them all to the window's output in one
 * call and then empties the buffer, even if the output was disposed.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.util.XmlLineList;

final class LogFlusher implements Runnable {
  private XmlLineList lines;
  private BuildProgressWindow window;

  LogFlusher(BuildProgressWindow window) {

    this.window = window;
    this.lines = new XmlLineList();
  }

  public synchronized final void run() {
    if (!window.output.isDisposed()) {
      window.output.append(lines.join(""));
    }
    lines.clear();
  }

  public synchronized final void addLine(String line) {
    lines.add(line + "\n");
  }
}
