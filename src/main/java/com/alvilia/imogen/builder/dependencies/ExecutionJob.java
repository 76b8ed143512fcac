/*
 * Log window that runs one build command on a remote worker and shows its progress. fire writes a
 * header that lists the command's inputs, outputs and sorted environment. It then binds the
 * command to the worker session, executes it, copies every output line into the window and reports
 * success or the error code. On failure it saves a debug record beside the first output. The
 * session's job is reset to null afterwards, whether or not execution throws.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.NamedValue2;
import com.alvilia.imogen.builder.BuildReportWriter;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.slaves.RemoteWorker;
import com.alvilia.imogen.errors.BuildException;
import com.alvilia.imogen.errors.WrappedBuildException;
import com.alvilia.collect.StringList;

import java.util.Iterator;

import org.eclipse.swt.widgets.Display;

public final class ExecutionJob extends TextLogWindow {
  private RemoteWorker session;
  private BuildSession context;
  private BuildJob command;

  /**
   * The window title is "<label> on <host>". startWorker is called only after all three fields are
   * assigned.
   */
  public ExecutionJob(Display parent, BuildSession context, RemoteWorker session, BuildJob command) {
    super(parent, command.getLabel() + " on " + session.getPool().getHostName());
    this.context = context;
    this.session = session;
    this.command = command;
    startWorker();
  }

  public final void fire() {
    appendLine("Executing " + this.command.getLabel());

    appendLine("\nInputs");
    appendLine("------");

    Iterator i = this.command.getInputs().iterator();

    while (i.hasNext()) {
      NamedValue2 deps = (NamedValue2)i.next();
      appendLine(deps.toString());
    }

    appendLine("\nOutputs");
    appendLine("-------");

    i = this.command.getOutputs().iterator();

    while (i.hasNext()) {
      NamedValue2 out = (NamedValue2)i.next();
      appendLine(out.toString());
    }

    appendLine("\nEnvironment");
    appendLine("-----------");

    // The environment is one newline-separated string. It is split into lines and printed as a
    // sorted copy.
    StringList env = new StringList(this.command.getEnvironment().split("\n")).copy();
    env.sort();

    Iterator lines = env.iterator();

    while (lines.hasNext()) {
      String e = (String)lines.next();
      appendLine(e);
    }

    appendLine("");

    BuildReportWriter reportWriter = null;
    TtyBuffer result;
    try {
      // The report writer is built before the session is bound to the command, so a BuildException
      // here leaves the session untouched. The exception is rethrown wrapped in
      // WrappedBuildException.
      reportWriter = new BuildReportWriter(this.context.getProject(), this.session, this.command);
    } catch (BuildException be) {
      throw new WrappedBuildException(be);
    }

    // The try/finally below makes sure setJob(null) runs even if executing or saving throws.
    this.session.setJob(this.command);
    try {
    result = this.session.execute(this.context);
    result.flush();
    result.forEachLine(new ExecutionJobListener(this));

    if (result.failed()) {
      appendLine(this.command.getLabel() + " returned error code " + result.getErrorCode());

      // The record path is the first output's canonical path plus ".drx", so /out/app.exe gives
      // /out/app.exe.drx. This branch needs the command to have at least one output.
      String dumpLoc = ((NamedValue2)this.command.getOutputs().get(0)).getValue().getCanonicalPath2() + ".drx";
      appendLine("Saving debug record to " + dumpLoc);

      reportWriter.save(result, dumpLoc);
    } else {
      appendLine(this.command.getLabel() + " completed successfully");
    }

    } finally {
      this.session.setJob((Job) null);
    }
  }
}
