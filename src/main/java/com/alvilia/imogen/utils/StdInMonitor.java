/*
 * A daemon thread, started by its own constructor, that reads commands from standard input
 * case-insensitively: "quit" calls onQuit, and "stacktrace" prints the stack of the thread that
 * created the monitor. Reading stops at end of input or on an I/O error.
 */
package com.alvilia.imogen.utils;

import com.alvilia.imogen.Logger2;
import com.alvilia.util.Formats;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public abstract class StdInMonitor extends SafeThread
{
	private volatile boolean stopped;

	/**
	 * Captured during construction, so this is the creating thread, not the monitor thread.
	 */
	private final Thread monitorThread = Thread.currentThread();

	public StdInMonitor()
	{
		setDaemon(true);
		setName("StdInMonitor");
		start();
	}

	public final void run2()
	{
		final LineNumberReader reader = new LineNumberReader(new InputStreamReader(System.in));

		while (!stopped)
		{
			try
			{
				final String command = reader.readLine();
				if (command == null)
					break;
				if (command.equalsIgnoreCase("quit"))
				{
					onQuit();
				}
				else if (command.equalsIgnoreCase("stacktrace"))
				{
					System.out.println(Formats.formatStackTrace(monitorThread.getStackTrace()));
				}
				else
					Logger2.getInstance().warn("Unknown command '" + command + "', ignoring.");
			}
			catch (final IOException e)
			{
				break;
			}
		}
	}

	public final void stopMonitoring()
	{
		// The flag is checked only between lines, so it takes effect after the current readLine
		// returns.
		stopped = true;
	}

	public abstract void onQuit();
}
