package com.alvilia.imogen.slave;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.commands.StartSlave;

/**
 * Closes the old slave and stops any running one before the options are reloaded, so the new slave
 * starts from fresh settings.
 */
final class SlaveStartThread extends Thread
{
	private Slave slave;
	
	SlaveStartThread(Slave slave)
	{
		super();
		this.slave = slave;
	}
	
	/**
	 * Closes the current slave and starts a new one.
	 */
	public final void run()
	{
		slave.close();
		Slave.stopIfRunning();
		
		// Reinitialise the global options before starting again.
		GlobalOptions.reinitialize();
		
		try
		{
			// The instance is not kept; only its construction matters here.
			@SuppressWarnings("unused")
			StartSlave startSlave = new StartSlave();
		}
		catch(Exception e)
		{
			Slave.logger.error(e, e);
		}
	}
}
