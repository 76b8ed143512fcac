/*
 * Appends a fixed piece of text to an output window's text widget when run, and skips the append
 * once that widget has been disposed.
 */
package com.alvilia.imogen.builder.panel;

final class AppendTextTask
    implements Runnable
{
  private OutputWindow window;
  private final String text;
  
  AppendTextTask(OutputWindow window, String text)
  {
    this.window = window;
    this.text = text;
  }
  
  public final void run()
  {
    if (!this.window.text.isDisposed()) {
      this.window.text.append(this.text);
    }
  }
}
