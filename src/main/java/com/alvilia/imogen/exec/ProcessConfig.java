/*
 * Collects command, working directory, environment and priority for a child process, and start
 * picks the implementation. It tries Win32Process on Windows and falls back to JavaProcess; once
 * the Win32 path is skipped or throws UnsatisfiedLinkError, a static flag turns it off for every
 * later start in this JVM.
 */
package com.alvilia.imogen.exec;

import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.arch.win32.Win32Process;

import java.io.File;
import java.io.IOException;

public final class ProcessConfig
{
	private String[] command;
	private Environment environment;
	private File directory;

	/**
	 * Stays Inherit unless setPriority is called.
	 */
	private Priority priority =	Priority.Inherit;

	public final void setCommand(String[] command)
	{
		this.command = command;
	}

	public final void setEnvironment(Environment environment)
	{
		this.environment = environment;
	}

	public final void setDirectory(File directory)
	{
		this.directory = directory;
	}

	public final RunningProcess start() throws IOException
	{
		if (win32Available)
		{
			if (Platform.isWin32())
			{
				try
				{
					return (new Win32Process(this));
				}
				catch (UnsatisfiedLinkError ignored)
				{
				}
			}

			win32Available = false;
		}

		return (new JavaProcess(this));
	}

	private static boolean win32Available	=	true;

	public final String[] getCommand()
	{
		return (command);
	}

	public final File getDirectory()
	{
		return (directory);
	}

	public final String getDirectoryPath()
	{
		// Needs a directory to have been set, unlike getDirectory, which may return null.
		return (directory.getAbsolutePath());
	}

	public final Environment getEnvironment()
	{
		return (environment);
	}

	public final void setPriority(Priority priority)
	{
		this.priority = priority;
	}

	public final Priority getPriority()
	{
		return (priority);
	}

}
