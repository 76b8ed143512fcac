/*
 * Starts a child process with the standard ProcessBuilder and exposes it as a RunningProcess;
 * ProcessConfig.start falls back to it when the Win32 implementation is not used.
 */
package com.alvilia.imogen.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

public final class JavaProcess implements RunningProcess
{
	private Process process;

	public JavaProcess(ProcessConfig config) throws IOException
	{
		ProcessBuilder builder = new ProcessBuilder();
		builder.command(config.getCommand());
		builder.directory(config.getDirectory());

		Environment environment = config.getEnvironment();
		// With an Environment the child sees only its variables, as the inherited ones are cleared
		// first; without one it inherits this JVM's environment.
		if (environment != null)
		{
			builder.environment().clear();
			for (Map.Entry e: (Set<Map.Entry>)environment.getVariables().entrySet())
				builder.environment().put((String)e.getKey(), (String)e.getValue());
		}

		// stderr is merged into stdout, so one reader of getInputStream drains both.
		builder.redirectErrorStream(true);

		process = builder.start();
	}

	@Override
	public final void destroy()
	{
		process.destroy();
	}

	@Override
	public final InputStream getInputStream()
	{
		return (process.getInputStream());
	}

	@Override
	public final int waitFor() throws InterruptedException
	{
		return (process.waitFor());
	}

	@Override
	public final OutputStream getOutputStream()
	{
		return (process.getOutputStream());
	}

	@Override
	public final void cleanup()
	{
		// nothing to release
	}
}
