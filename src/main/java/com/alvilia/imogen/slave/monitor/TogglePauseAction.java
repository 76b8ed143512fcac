/*
 * Toggles pause on each selected slave host remotely. For every host, it opens a JMX connection to
 * the host's address, calls the parameterless "togglePause" operation on the slave MBean and logs
 * the result. Each connection is closed before the next host is tried.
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
 * Toggles pause on the slave.
 */
public final class TogglePauseAction implements SlaveAction
{
	/** The log. */
	private static final Logger log = Logger.getLogger(TogglePauseAction.class);


	// ====================================================================
	// Methods
	// ====================================================================

	public final void perform(Collection selectedSlaves)
	{
		// perform requested slave action
		for (final Iterator it = selectedSlaves.iterator(); it.hasNext();)
		{
			final SlaveHost slaveHost = (SlaveHost)it.next();

			// jmx starts as null so that the finally block disconnects only a client that was
			// actually constructed.
			JmxClient jmx = null;
			try
			{
				jmx = new JmxClient(slaveHost.getAddress());
				final ObjectName objectName = new ObjectName("Imogen Slave:id=slave");
				// signal the slave to toggle pause
				jmx.invoke(objectName, "togglePause", null, null);
				log.info("Paused: " + slaveHost);
			}
			catch (IOException ex)
			{
				// Failures are logged at fatal level but not rethrown, so the remaining selected
				// hosts are still processed.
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


	/**
	 * This name is used as the label for both the action button and the context menu item.
	 */
	public final String getName()
	{
		return "Toggle Pause";
	}

}
