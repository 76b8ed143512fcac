package com.alvilia.imogen.xml;

import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.builder.command.CommandResult;

/**
 * Output writer for the commands of an inject element: in Live mode each line is shown as it is
 * received, otherwise it is kept in the result so InjectHandler can decide later whether to show it.
 */
final class LineWriter implements com.alvilia.imogen.builder.command.LineWriter {
  private final TtyMode mode;
  private final CommandResult result;

  LineWriter(InjectHandler handler, TtyMode mode, CommandResult result) {
    this.mode = mode;
    this.result = result;
  }

  public final void writeLine(String line) {
    if (this.mode == TtyMode.Live) {
      System.out.println(line);
    } else {
      this.result.add(line);
    }
  }
}
