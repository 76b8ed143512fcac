/*
 * Runs a StepList of tool commands in a log window and writes the working directory, environment,
 * each command and the final outcome to that window. A caller passes the commands, working
 * directory and timeout directly, or passes a BuildJob whose output directories are created first.
 * fire() opens one CommandSession, runs the commands in order through one CommandRunner until a
 * failure that is not ignored, then prints a summary, disposes the runner and calls waitForClose.
 */
package com.alvilia.imogen.builder.dependencies;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.eclipse.swt.widgets.Display;

import com.alvilia.imogen.NamedValue;
import com.alvilia.imogen.StepList;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.builtin.CommandRunner;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.exec.CommandSession;
import com.alvilia.collect.PathUtils;

public final class ExecuteJob extends TextLogWindow {
	CommandRunner executor;

	public ExecuteJob(final Display display, final String title, 
			final Workspace context, final StepList commands, 
			final String workingDirectory, final long timeout) {
		super(display, title);
		this.context = context;
		settings = commands;
		this.workingDirectory = workingDirectory;
		this.timeout = timeout;
		this.executor = new CommandRunner("Execute");
		// The dispose listener is added and start() is called only after every field that fire()
		// reads has been set, including echoCommands, whose initializer runs straight after
		// super().
		shell.addDisposeListener(new DisposeCleanup(this));
		start();
	}
	
	public ExecuteJob(final Display display, final Workspace context, 
			final BuildJob job) {
		// Arguments are evaluated before this(...) runs, so the output directories exist before
		// the window is built. The value passed as the working directory is job.getName().
		this(display, job.toString(), context, job.commands, 
				ensureOutputDirectories(context, job), job.getTimeout());
		
	}

	/**
	 * For an output value "out/lib" in workspace "/ws", the path "/ws/out/lib" goes through
	 * directoryWithSlash and then ensureDirectory. An IOException is printed and the loop moves on
	 * to the next output.
	 */
	private static String ensureOutputDirectories(final Workspace context,
			final BuildJob job) {
		// Ensure destination directories exist
		for (Iterator i = job.getOutputs().iterator(); i.hasNext();) {
			NamedValue nvp = (NamedValue) i.next();
			try {
				PathUtils.ensureDirectory(
						PathUtils.directoryWithSlash(
						context.getWorkspacePath() + "/" + 
						nvp.getValueText()));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return job.getName();
	}
	
	public void fire() {
		final OutputLogger logger = new OutputLogger(this);
		int result = 0;
		try {
			final CommandSession session = new CommandSession(context,
					workingDirectory, settings.getTool());
			if (echoCommands) {
				appendLine("CWD: " +
						session.getWorkingDirectory().replace('/', File.separatorChar));
				appendNewline();
				String[] sortedArgs = session.getEnvironment().getLines();
				for (int i = 0; i < sortedArgs.length; ++i)
					appendLine(sortedArgs[i]);
				appendNewline();
			}
			for (int i = 0; i < settings.size(); ++i) {
				final Tool command = (Tool) settings.get(i);
				if (echoCommands)
					appendLine("\"" + command.getExecutable() + "\" " + command.getArguments());
				int commandResult = executor.run(session, command, false, 
						timeout, logger);
				// A command marked to ignore errors never changes result. The first nonzero code
				// from any other command stops the loop.
				if (commandResult != 0 && !command.isErrorIgnored()) {
					result = commandResult;
					break;
				}
			}
		} catch (final LocatedException e) {
			appendLine(e.getMessage());
			// A LocatedException from the session or from any command ends the run with its
			// message and the fixed code 3001.
			result = 3001;
		}
		
		if (result != 0)
			appendLine("Error, return code: " + result);
		else
			appendLine("Commands completed, no errors");
		
		executor.dispose();
		waitForClose(false);
	}
	
	private Workspace context;
	private StepList settings;
	private String workingDirectory;
	private long timeout;
	private boolean echoCommands = true;
}
