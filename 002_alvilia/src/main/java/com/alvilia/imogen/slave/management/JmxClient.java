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

import org.apache.log4j.h;

/**
 * The Java Management Extensions (JMX) provide a standard means to diagnose and remotely manage a Server application
 * from the client-side.
 */
public final class JmxClient {

	private final static h logger = h.a(JmxClient.class);
	private final JMXConnector jmxConnector;
	private final MBeanServerConnection connection;

	/**
	 * Create a new JmxClient
	 *
	 * @param host -
	 *            the remote server
	 * @throws IOException -
	 *             problem while connecting to the server
	 */
	public JmxClient(InetAddress host) throws IOException {
		JMXServiceURL address = new JMXServiceURL("jmxmp", host.getHostAddress(), 5555);
		jmxConnector = JMXConnectorFactory.connect(address);
		connection = jmxConnector.getMBeanServerConnection();
	}

	/**
	 * Disconnect from the JMX Server
	 */
	public final void disconnect() {
		try {
			jmxConnector.close();
		} catch (IOException e) {
			logger.f(e);
		}
	}

	/**
	 * Get a connection to the remote server
	 *
	 * @return the connection to the server
	 * @throws IOException -
	 *             problem connecting to the server
	 */
	public final MBeanServerConnection getConnection() throws IOException {
		return jmxConnector.getMBeanServerConnection();
	}

	/**
	 * Invoke an action on the remote server
	 *
	 * @param name -
	 *            the object name of the remote MBean
	 * @param actionName -
	 *            the name of the action to invoke
	 * @param params -
	 *            the parameters of the action
	 * @param signature -
	 *            the signature of the action
	 * @return the result of the action
	 * @throws IOException -
	 *             problem communicating with the remote Server
	 * @throws InstanceNotFoundException -
	 *             the named bean doesn't exist
	 * @throws MBeanException -
	 *             a problem occured in the MBean itself
	 * @throws ReflectionException -
	 *             a problem occured whilst using Reflection on the MBean
	 */
	public final Object invoke(ObjectName name, String actionName, Object[] params, String[] signature) throws IOException, InstanceNotFoundException, MBeanException,
			ReflectionException {
		return connection.invoke(name, actionName, params, signature);
	}
}
