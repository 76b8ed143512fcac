/*
 * Restarts each selected slave host remotely. For every element of the collection, it opens a JMX
 * connection to the host's address, calls the parameterless "restart" operation on the slave MBean
 * and logs the result.
 */
package com.alvilia.imogen.slave.monitor;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

import com.alvilia.imogen.slave.management.JmxClient;

/**
 * Restarts the slave.
 */
public final class RestartAction implements SlaveAction
{
	/** The log. */
	private static final Logger log = Logger.getLogger(RestartAction.class);


	// ====================================================================
	// Methods
	// ====================================================================

	public final void perform(Collection selectedSlaves)
	{
		// perform requested slave action
		for (final Iterator it = selectedSlaves.iterator(); it.hasNext();)
		{
			final SlaveHost slaveHost = (SlaveHost)it.next();

			// jmx starts as null so that the finally block disconnects only a client whose
			// constructor returned; if the constructor throws, there is nothing to close.
			JmxClient jmx = null;
			try
			{
				jmx = new JmxClient(slaveHost.getAddress());
				final ObjectName objectName = new ObjectName("Imogen Slave:id=slave");
				// signal the slave restart
				jmx.invoke(objectName, "restart", null, null);
				log.info("Restarted: " + slaveHost);
			}
			catch (IOException ex)
			{
				// Both I/O and JMX failures are logged and then swallowed, so one unreachable host
				// does not stop the loop from trying the hosts after it.
				log.fatal(ex);
			}
			catch (JMException ex)
			{
				log.fatal(ex);
			}
			finally
			{
				if (jmx != null)
				{
					jmx.disconnect();
				}
			}
		}
	}

	public final String getName()
	{
		return "Restart";
	}

}
