/*
 * Reads a running process's merged output, splits it into lines and hands each to the subclass's
 * emitLine. execute stores the command and process, optionally schedules itself with
 * TimeoutScheduler, reads to end of stream or until the reader is closed, then waits for the exit
 * code. The timeout callback and stop act from other threads, which is why reader and process are
 * volatile.
 */
package com.alvilia.imogen.exec;

import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.imogen.io.IoUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public abstract class OutputPump
	implements Task
{
	private String commandLine;
	protected String description;
	/**
	 * Set by the timeout callback and read by execute after the process ends.
	 */
	private volatile boolean timedOut;
	/**
	 * Null once closed; the read loop stops and flushLine drops output when it sees null.
	 */
	private volatile Reader reader;
	protected volatile RunningProcess process;
	/**
	 * Holds the current line; reused across runs and emptied by every flush.
	 */
	private StringBuilder buffer;
	protected Object lock;

	public OutputPump(String description)
	{
		this.description = description;
		this.buffer = new StringBuilder(200);
		lock = new Object();
	}

	public void stop()
	{
		synchronized (lock)
		{
			closeStreams();
		}
	}

	private void closeStreams()
	{
		if (reader != null)
		{
			IoUtils.closeQuietly(reader);
			reader = null;
		}

		if (process != null)
		{
			process.cleanup();
		}
	}

	/**
	 * A timeout of zero or less schedules nothing. Returns the exit code, 666 if a runtime
	 * exception escapes, 3003 if interrupted, and 4004 whenever the timeout fired, which overrides
	 * the others. Without a timeout firing, the scheduled task is cancelled so it cannot fire
	 * after this run.
	 */
	public final int execute(String commandLine, RunningProcess process, long timeoutInMS, Charset charset)
	throws IOException
	{
		this.commandLine	=	commandLine;
		this.timedOut		=	false;
		this.process	=	process;

		int exitCode;

		if (timeoutInMS > 0)
			TimeoutScheduler.getInstance().schedule(this, timeoutInMS);

		reader = new InputStreamReader(process.getInputStream(), charset);

		try
		{
			readChars(buffer);

			exitCode = process.waitFor();
		}
		catch (RuntimeException e)
		{
            System.out.println(process.toString());
			exitCode	=	666;
		}
		catch (InterruptedException e)
		{
			exitCode	=	3003;
		}
		finally
		{
			if (timeoutInMS > 0)
			{
				if (timedOut)
					exitCode	=	4004;
				else
					TimeoutScheduler.getInstance().cancel(this);
			}

			closeStreams();
		}

		return (exitCode);
	}

	/**
	 * Fired by the TimeoutScheduler. It sets the flag before destroying the process, so execute
	 * sees it once waitFor returns.
	 */
	public final void run3()
	{
		try
		{
			emitLine("Error: Timeout waiting for " + commandLine + " on " + description + "...");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		timedOut = true;
		if (process != null)
			process.destroy();
	}

	public abstract void emitLine(String line) throws IOException;


	/**
	 * \r, \n and \r\n each end one line, since a \n right after \r is skipped: "a\r\nb\n" emits
	 * "a" then "b". A run of backspaces ends the line once, NUL characters are dropped, and empty
	 * lines are emitted as empty strings.
	 */
	private void readChars(StringBuilder buffer) throws IOException
	{
		try
		{
			int lastChar = -1;
			while (true)
			{
				Reader local = reader;
				if (local == null)
					break;

				int thisChar = local.read();

				if (thisChar == -1)
					break;

				if ((thisChar == '\n') || (thisChar == '\r'))
				{
					if ((thisChar == '\r') || (lastChar != '\r'))
						flushLine(buffer);
				}
				else if (thisChar == '\b')
				{
					if (lastChar != '\b')
					{
						flushLine(buffer);
					}
				}
				else if (thisChar != 0)
					buffer.append((char)thisChar);

				lastChar	=	thisChar;

				// Rechecked after each character so a stop ends the loop without another read.
				if (reader == null)
					break;
			}
		}
		finally
		{
			// Emits a last line that had no terminator, also when reading failed.
			if (buffer.length() > 0)
			{
				flushLine(buffer);
			}
		}
	}

	private void flushLine(StringBuilder buffer) throws IOException
	{
		// After the reader is closed, buffered text is discarded instead of emitted, but the
		// buffer is still cleared.
		if (reader != null)
		{
			String line = buffer.toString();
			try
			{
				emitLine(line);
			}
			catch (IOException e)
			{
				System.out.println("Error sending output: " + e.toString());
				throw (e);
			}
		}

		buffer.setLength(0);
	}
}
