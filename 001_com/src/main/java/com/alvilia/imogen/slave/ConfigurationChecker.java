package com.alvilia.imogen.slave;

import com.alvilia.imogen.CentralConfiguration;
import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.imogen.builder.TimeoutTask;
import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.imogen.utils.Task;
import org.apache.log4j.h;

/**
 * Polls the central configuration every 10 minutes and restarts the slave when the remote copy
 * differs from the current one.
 */
public class ConfigurationChecker implements TimeoutTask, Task
{
	private static final h LOG = h.a(ConfigurationChecker.class);
	private static final long TIMEOUT = 10 * 60 * 1000; // 10 minutes

	private Slave slave;
	private volatile SafeThread checkerThread;

	public ConfigurationChecker(Slave slave)
	{
		super();
		TimeoutScheduler.getInstance().schedule(this, TIMEOUT);
		this.slave = slave;
	}

	public final void cancelCheck()
	{
		// The field is copied because execute clears it on another thread. Joining waits for a
		// check in progress to finish before the timeout is cancelled.
		final SafeThread thread = checkerThread;
		if (thread != null)
		try
		{
			thread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		TimeoutScheduler.getInstance().cancel(this);
	}

	public final void onTimeout()
	{
		checkerThread = new SafeThread(this);
		checkerThread.setName("Configuration Checker");
		checkerThread.setDaemon(true);
		checkerThread.start();
	}

	public final void execute()
	{
		try
		{
			LOG.b("Check configuration URL for changes");
			CentralConfiguration configOptions = GlobalOptions.getInstance().getCentralConfiguration();
			// With no central configuration nothing is rescheduled, so monitoring stops for good.
			if (configOptions == null)
				LOG.b("No central config, monitoring disabled");
			else
			{
				LOG.b("Loading options from " + GlobalOptions.getInstance().getConfigurationURL());
				CentralConfiguration remoteConfig = new CentralConfiguration(GlobalOptions.getInstance().getConfigurationURL());
				LOG.b(" Remote  = " + remoteConfig);
				LOG.b(" Current = " + configOptions);
	
				if (remoteConfig.equals(configOptions))
				{
					LOG.b("No changed detected, continuing to monitor");
					// Rescheduled only when nothing changed. After a restart this checker no
					// longer runs.
					TimeoutScheduler.getInstance().schedule(this, TIMEOUT);
				}
				else
				{
					LOG.b("Changed detected in configuration, restarting slave!");
					slave.restart();
				}
			}
			
		}
		finally
		{
			// Cleared on every exit, including exceptions, so cancelCheck waits only for a check
			// in progress.
			checkerThread = null;
		}
	}
}
