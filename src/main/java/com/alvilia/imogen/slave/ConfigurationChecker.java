/*
 * Watches the central configuration for changes. The constructor registers this object with
 * TimeoutScheduler for ten minutes. run3 starts a daemon SafeThread around this object, and run2
 * loads the remote settings and compares them with the current ones. If they are equal, run2
 * schedules another check. If they differ, it restarts the slave. cancelCheck waits for any check
 * in progress, then removes the pending timeout.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.imogen.utils.Task;
import org.apache.log4j.Logger;

public class ConfigurationChecker implements com.alvilia.imogen.builder.Task, Task
{
	private static final Logger LOG = Logger.getLogger(ConfigurationChecker.class);
	private static final long TIMEOUT = 10 * 60 * 1000; // 10 minutes

	private Slave slave;
	/**
	 * Volatile because it is set by run3 and cleared by the checker thread itself, while
	 * cancelCheck reads it from another thread.
	 */
	private volatile SafeThread checkerThread;

	public ConfigurationChecker(Slave slave)
	{
		super();
		TimeoutScheduler.getInstance().schedule(this, TIMEOUT);
		this.slave = slave;
	}

	public final void cancelCheck()
	{
		// Copies the field to a local so that clearing it concurrently cannot cause a null
		// dereference.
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

	public final void run3()
	{
		checkerThread = new SafeThread(this);
		checkerThread.setName("Configuration Checker");
		checkerThread.setDaemon(true);
		checkerThread.start();
	}

	public final void run2()
	{
		try
		{
			LOG.error("Check configuration URL for changes");
			Settings2 configOptions = GlobalOptions.getInstance().getCentralConfiguration();
			// Without a central configuration nothing is rescheduled, so monitoring stops for
			// good.
			if (configOptions == null)
				LOG.error("No central config, monitoring disabled");
			else
			{
				LOG.error("Loading options from " + GlobalOptions.getInstance().getConfigurationURL());
				Settings2 remoteConfig = new Settings2(GlobalOptions.getInstance().getConfigurationURL());
				LOG.error(" Remote  = " + remoteConfig);
				LOG.error(" Current = " + configOptions);
	
				if (remoteConfig.equals(configOptions))
				{
					LOG.error("No changed detected, continuing to monitor");
					TimeoutScheduler.getInstance().schedule(this, TIMEOUT);
				}
				else
				{
					LOG.error("Changed detected in configuration, restarting slave!");
					slave.restart();
				}
			}
			
		}
		finally
		{
			// Cleared even on failure, so cancelCheck never waits on a finished thread.
			checkerThread = null;
		}
	}
}
