/*
 * Restarts the slave singleton on its own thread. Any exception is printed and the thread ends.
 */
package com.alvilia.imogen.slave.management;

import com.alvilia.imogen.slave.Slave;

final class RestartThread extends Thread
{
	RestartThread(RemoteAdminOptions remoteAdminOptions)
	{
	}
	
	public final void run()
	{
		try
		{
			Slave.getInstance().restart();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
