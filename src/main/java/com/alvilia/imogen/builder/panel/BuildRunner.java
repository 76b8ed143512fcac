/*
 * Runs a list of commands one after another inside an output window, echoing the working
 * directory, the environment and each command line before launching it. Both public constructors
 * pass through the private one, which records the settings and registers a dispose listener; the
 * plain one calls startBackground at once, while the job-based one first creates output
 * directories and lets the job's tool rewrite the working directory. run2 builds an execution
 * context and launches each command with the shared launcher and timeout, stopping at the first
 * non-zero code unless that command ignores failure. It then reports the outcome, stops the
 * launcher and waits for the window to close.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.CommandList;
import com.alvilia.imogen.Command;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.builder.command.CommandLauncher;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public final class BuildRunner
    extends OutputWindow
{
  private boolean echo;
  private Workspace workspace;
  private CommandList commands;
  private String baseDir;
  private long timeout;
  CommandLauncher launcher;
  private String workingDir;
  
  public BuildRunner(Display display, String title, Workspace workspace, CommandList commands, String baseDir, long timeout)
  {
    this(display, title, workspace, commands, baseDir, timeout, true);
  }

  private BuildRunner(Display display, String title, Workspace workspace, CommandList commands, String baseDir, long timeout, boolean start)
  {
    super(display, title);
    // Starts as the command list's tool value; the job constructor may replace it through the
    // job's tool before starting.
    this.workingDir = commands.getTool();
    this.echo = true;
    this.workspace = workspace;
    this.commands = commands;
    this.baseDir = baseDir;
    this.timeout = timeout;
    this.launcher = new CommandLauncher("Execute");
    
    this.shell.addDisposeListener(new WriterDisposeListener(this));
    if (start) {
      startBackground();
    }
  }
  
  public BuildRunner(Display display, Workspace workspace, Job job, BuildInfo info)
  {
    // Started only at the end, once the output directories and the working directory are set.
    this(display, job.toString(), workspace, job.commands, job.getWorkingDir(), job.getTimestamp(), false);
    // The directory of each output under the workspace directory is created; a failure is printed
    // and the loop goes on with the next entry.
    for (ConfigEntry config : (List<ConfigEntry>) job.getOutputList()) {
      try
      {
        FileUtil.ensureDirectory(FileUtil.toNativeSeparators(FileUtil.directoryName(workspace.getDirPath() + "/" + config.getTitle())));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    Tool tool = job.getTool();
    if (tool != null) {
      this.workingDir = tool.describeDatabases(this.workingDir, baseDir, info);
    }
    startBackground();
  }
  
  public final void run2()
  {
    int result = 0;
    ConsoleLineWriter out = new ConsoleLineWriter(this);
    try
    {
      com.alvilia.imogen.exec.Workspace context = new com.alvilia.imogen.exec.Workspace(this.workspace, this.baseDir, this.workingDir);
      if (this.echo)
      {
        // Only the printed copy has its slashes converted to the platform separator; the context
        // keeps its own path.
        appendLine("CWD: " + context.getCurrentDir().replace('/', File.separatorChar));
        newLine();
        for (String env : context.getEnvironment().getEntries()) {
          appendLine(env);
        }
        newLine();
      }
      for (int c = 0; c < this.commands.size(); c++)
      {
        Command cmd = (Command)this.commands.get(c);
        if (this.echo) {
          appendLine("\"" + cmd.getCommand() + "\" " + cmd.getArguments());
        }
        int code = this.launcher.launch(context, cmd, false, this.timeout, out);
        // Example: codes 0, then 2 from a command that ignores failure, then 5 give result 5, and
        // any later commands are not launched.
        if ((code != 0) && (!cmd.isIgnoreFail()))
        {
          result = code;
          break;
        }
      }
    }
    catch (LocatedException error)
    {
      appendLine(error.getMessage());
      // A LocatedException is reported as result code 3001.
      result = 3001;
    }
    if (result != 0) {
      appendLine("Error, return code: " + result);
    } else {
      appendLine("Commands completed, no errors");
    }
    // Reached after normal completion and after a LocatedException; any other exception skips both
    // stop and waitForClose.
    this.launcher.stop();
    waitForClose(false);
  }
}
