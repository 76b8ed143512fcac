/*
 * Runs build jobs in this process as one worker of the pool. execute marks the worker busy,
 * prepares a result object, lets the inherited job produce the real result and records how long it
 * took. The CommandLauncher harness is created from the worker name and stopped in dispose before
 * the base class cleans up.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.Environment;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.BuildStatistics2;
import com.alvilia.imogen.builder.command.CommandLauncher;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.command.LogWriter;

public final class LocalWorker extends BuildInfo
{
	public LocalWorker(WorkerPool pool, WorkerInfo host, String name, int id)
	{
		super(pool, host, id);
		this.name = name;
		this.harness = new CommandLauncher(name);
	}

	@Override
	public final CommandResult execute(BuildManager job)
	{
		this.setState(WorkerState.Working);
		long startTime = System.nanoTime();
		// Live output mode gets a LogWriter and any other mode a plain CommandResult. createResult
		// below can still reach this prepared object through newResult(), because this.result is
		// only replaced once createResult returns.
		if (this.job.getOutputMode() != TtyMode.Live)
		{
			this.result = new CommandResult(0);
		}
		else
		{
			this.result = new LogWriter(0);
		}
		this.result = this.job.createResult(this, job);
		if (!this.result.failed())
		{
			// The nanoTime difference divided by 1000000 gives milliseconds, so 2,500,000,000 ns
			// is recorded as 2500, while BuildStatistics2 gets the raw nanoseconds.
			long time = System.nanoTime() - startTime;
			this.job.recordBuildTime(time / 1000000L, job.getContext());
			BuildStatistics2.getInstance().recordTask(this.job, time);
		}
		else
		{
			// A failed run records a fixed huge time instead of the measured one and is not passed
			// to the statistics.
			this.job.recordBuildTime(999999999999999999L, job.getContext());
		}
		return this.result;
	}

	@Override
	final int getPriority()
	{
		return 4;
	}

	@Override
	public final boolean isLocal()
	{
		return true;
	}

	@Override
	public final boolean matches(Environment env)
	{
		// The match depends only on the environment, never on the state of this worker.
		return env.isSatisfied();
	}

	@Override
	public final void dispose()
	{
		// The launcher is stopped before the base class releases the worker.
		this.harness.stop();
		super.dispose();
	}

	@Override
	final long getTimeout()
	{
		return 0L;
	}

	/**
	 * The result prepared for the running job (live output or plain); the job fills it.
	 */
	public final CommandResult newResult()
	{
		return this.result;
	}

	public final CommandLauncher getHarness()
	{
		return this.harness;
	}

	public final WorkerPool getPool()
	{
		return this.pool;
	}

	@Override
	public final String getName()
	{
		return this.name;
	}

	public final int getIndex()
	{
		return this.slot;
	}
	private String name;
	private CommandLauncher harness;
}
