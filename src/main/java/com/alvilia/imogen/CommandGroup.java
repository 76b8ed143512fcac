package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.command.CommandLauncher;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.Formats;

import java.util.Collection;

/**
 * Runs a list of commands to reload the results of a job.
 *
 *
 */
public class CommandGroup implements Constructible, Browsable
	{
	/** Launcher shared by all reloaders; also used to serialise reloads. */
	private static CommandLauncher LOG=new CommandLauncher("Reloader");

	/** Reloader timeout milliseconds */
	private long											timeout;

	/** Command to execute */
	private CommandList										commands;

	/** How the output of the commands is displayed. */
	private TtyMode ttyMode;

	public CommandGroup()
		{
		}

	/**
	 * Timeout and mode are shared, but the command list is rebuilt so that each command's values
	 * are resolved.
	 */
	public CommandGroup(DocumentParser parser, CommandGroup source) throws LocatedException
		{
		this.timeout=source.timeout;
		this.ttyMode=source.ttyMode;
		this.commands=new CommandList(parser, source.commands);
		}

	/**
	 * Reload the information associated with a build.
	 *
	 * @param context Build manager in scope
	 * @param job Job whose results are reloaded
	 */
	public final void reload(BuildManager context, Job job)
		{
		// NB In the interests of sane output, reloads are single-threaded.
		synchronized (LOG)
			{
			// LOG is static, so holding its lock allows only one reload at a time across all
			// CommandGroup instances.
			Logger2 logger=Logger2.getInstance();
			Workspace buildContext=context.getContext();
			// The commands run in the job's working directory with the job's environment.
			com.alvilia.imogen.exec.Workspace reloadContext;
			try
				{
				reloadContext=new com.alvilia.imogen.exec.Workspace(buildContext, job.getWorkingDir(), job.getToolEnvironment().getEnvironment());
				}
			catch (LocatedException e)
				{
				throw new com.alvilia.imogen.error.BuildException(e);
				}

			// Prepare the command output appropriately.
			LineWriter writer=null;
			CommandResult result=null;
			// Normal, Report and Suppress buffer the output so that it can be printed or dropped
			// after every command has finished.
			switch (this.ttyMode)
				{
				case Normal:
				case Report:
				case Suppress :
					// Buffer TTY messages in a result.
					result=new CommandResult();
					writer=result;
					break;

				case Live :
					// Pass through TTY messages with no processing.
					writer=LineWriter.LOG_WRITER;
					break;

				case Ignore :
					// Throw the TTY output away.
					writer=LineWriter.NULL_WRITER;
					break;
				}

			// Execute each command in turn. If any of them fail policy says we will fail the
			// whole command sequence.
			boolean failed=false;
			for (int i=0; i < commands.size(); i++)
				{
				Command command=(Command)commands.get(i);
				int returnCode=LOG.launch(reloadContext, command, false, timeout, writer);
				// Commands run in list order. A non-zero code stops the sequence unless that
				// command ignores failure.
				if (returnCode!=0 && command.isIgnoreFail()==false)
					{
					// The commands fail at some point. We do not process any subsequent commands.
					if (returnCode !=1001)
					{
						// A return code of 1001 still fails the sequence but is not logged.
						logger.logVerbose("Got return code "+returnCode);
					}
					failed=true;
					break;
					}
				}

			// Write result of command to log
			switch (this.ttyMode)
				{
				case Normal:
					// Output result of command as result of TTY log
					assert result!=null;
					// In Normal mode, no output means nothing is printed, even when the sequence
					// failed.
					if (result.isOutputEmpty()==true)
						{
						// Do not print anything if there is no TTY output.
						return;
						}
					logger.log("Reloading results of "+job+(failed==true ? " failed:" : ":"));

					assert result!=null;
					result.forEachLine(new LogLineHandler(this, logger));
					break;

				case Report:
					// List the TTY output without a heading.
					assert result!=null;
					result.forEachLine(new LogLineHandler(this, logger));
					break;

				case Suppress:
					// Only report the job if it failed.
					assert result!=null;
					// Suppress prints nothing on success; a failure with no output gets a single
					// plain line.
					if (failed==false)
						{
						return;
						}
					if (result.isOutputEmpty()==true)
						{
						// Do not print anything if there is no TTY output.
						logger.logPlain("Reloading results of "+job+" failed.");
						return;
						}

					// Fire up and log the error if it failed.
					logger.log("Reloading results of "+job+(failed==true ? " failed:" : ":"));

					assert result!=null;
					result.forEachLine(new LogLineHandler(this, logger));
					break;

				case Live:
					// The TTY messages have already been written.
					assert writer!=null;
					if (failed==true)
						{
						logger.log("Reloading results of "+job+"failed");
						}
					break;
				}
			}
		}



	/**
	 * Describe ourselves.
	 * @param manager Workspace in scope
	 * @param list To add description to
	 */
	public void browse(BuildManager manager, Collection list)
		{
		// A timeout of zero or less is left out of the view.
		if (timeout > 0)
			{
			list.add("Timeout: "+Formats.formatElapsed(timeout));
			}
		list.add("TTY-Mode: "+ttyMode);
		list.add(new NodeCollection("Commands", commands));
		}

	public void construct(DocumentParser parser, Object object, XmlElement element) throws LocatedException
		{
		// A missing tty-mode attribute gives Normal; an unknown one throws LocatedException.
		this.timeout=Formats.parseDuration(element.getAttribute("timeout", ""));
		this.ttyMode=TtyMode.parseMode(element.getAttribute("tty-mode", ""));
		this.commands=(CommandList)parser.createElement(CommandList.class, this, element);
		}
	}
