/*
 * Opens a JMXMP connection to port 5555 on a given host for remote MBean calls. The constructor
 * connects at once, so a new client is already live. close, or its alias disconnect, releases the
 * connector, and invoke calls a named operation through the cached connection.
 */
package com.alvilia.imogen.slave.management;

import java.io.IOException;
import java.net.InetAddress;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

public final class JmxClient
{
	private static final Logger logger = Logger.getLogger(JmxClient.class);
	private final MBeanServerConnection connection;
	private final JMXConnector connector;
	
	public JmxClient(InetAddress addr) throws IOException
	{
		// The numeric host address is used rather than the host name.
		JMXServiceURL url = new JMXServiceURL( "jmxmp", addr.getHostAddress(), 5555 );
		connector = JMXConnectorFactory.connect( url );
		connection = connector.getMBeanServerConnection();
	}
	
	public final void close()
	{
		try
		{
			connector.close();
		}
		catch (IOException e)
		{
			// A failed close is only logged, so callers never see the IOException.
			logger.warn(e);
		}
	}
	
	public final void disconnect()
	{
		close();
	}
	
	public final MBeanServerConnection getConnection() throws IOException
	{
		// Asks the connector each time instead of returning the cached field.
		return connector.getMBeanServerConnection();
	}
	
	// Parameters and signature are not passed on; only no-argument operations are invoked
	public final Object invoke(ObjectName objectName, String methodName, Object[] params, String[] signature)
			throws IOException, InstanceNotFoundException,
			MBeanException, ReflectionException
	{
		return connection.invoke(objectName, methodName, null, null);
	}
}
