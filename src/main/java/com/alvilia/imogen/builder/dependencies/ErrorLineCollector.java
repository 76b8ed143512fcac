/*
 * Receives output lines one at a time. For each line it appends to a shared list either a parsed
 * BuildCommand, when the line matches a compiler error format, or the raw line.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.BuildCommand;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.Logger2;
import com.alvilia.imogen.scanners.ErrorScanner;
import com.alvilia.imogen.scanners.GNUErrors;
import com.alvilia.imogen.scanners.MSErrors;

import java.util.List;

final class ErrorLineCollector implements Logger2 {
  private final BuildSession context;
  private final List output;

  ErrorLineCollector(BrowsableResult result, BuildSession context, List collection) {
    this.context = context;
    this.output = collection;
  }

  public final void log(String line) {
    // The scanner is chosen again on every call from the session options: the MS format when
    // isMsErrors is set, the GNU format otherwise.
    ErrorScanner scanner = this.context.getOptions().isMsErrors() ? MSErrors.instance() : GNUErrors.instance();
    BuildCommand error = scanner.scan(line);
    // The list therefore mixes BuildCommand and String entries, one for each line.
    if (error != null)
      this.output.add(error);
    else
      this.output.add(line);
  }
}
