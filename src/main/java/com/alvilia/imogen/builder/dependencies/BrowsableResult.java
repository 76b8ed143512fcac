/*
 * Presents a failed job as a flat list of browsable items: the worker, the captured output with
 * recognised compiler errors parsed, the exit code and the job itself. Output lines pass through
 * ErrorLineCollector, which picks the error format from the session options.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.NamedCollection;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.slaves.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class BrowsableResult implements Browsable {
  private Worker component;
  private Job build;
  private TtyBuffer result;

  public BrowsableResult(Job build, Worker component, TtyBuffer result) {
    this.component = component;
    this.build = build;
    this.result = result;
  }

  /**
   * The order of the additions sets the display order. The Output group is left out when the
   * buffer has no lines, but the return code and the job are always added.
   */
  public final void browse(BuildSession context, Collection output) {
    output.add(this.component);

    if (!this.result.isEmpty()) {
      // The list is presized to the line count because each line adds one entry.
      List output2 = new ArrayList(result.getLineCount());
      this.result.forEachLine(new ErrorLineCollector(this, context, output2));

      output.add(new NamedCollection("Output", output2));
    }

    output.add("Return Code: " + this.result.getErrorCode());

    output.add(this.build);
  }

  @Override
  public final String toString() {
    return this.build + " failed";
  }
}
