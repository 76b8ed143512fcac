/*
 * Builds a private MBean server, registers an HtmlAdaptorServer on it under a fixed object name
 * with the given port, and creates a JMX connector server for the given service URL on top of that
 * MBean server. Callers add their ManagedBean instances through registerBean and then call start,
 * which starts the connector server before calling the adaptor. Stop reverses that order, calling
 * the adaptor first and stopping the connector server last. toString reports the service URL and
 * the current bean count.
 */
package com.alvilia.imogen.slave.management;

import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.io.IOException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.h;

public class JmxServer {

	private final static h logger = h.a(JmxServer.class);
	private final HtmlAdaptorServer htmlAdaptor;
	private final MBeanServer mBeanServer;
	private final JMXServiceURL serviceUrl;
	private final JMXConnectorServer connectorServer;

	public JmxServer(JMXServiceURL serviceUrl, int port) throws IOException, InstanceAlreadyExistsException,
			MBeanRegistrationException, MalformedObjectNameException, NotCompliantMBeanException {
		this.htmlAdaptor = new HtmlAdaptorServer();
		this.serviceUrl = serviceUrl;
		this.mBeanServer = MBeanServerFactory.createMBeanServer();
		this.htmlAdaptor.setPort(port);
		// Each instance gets a fresh MBean server from createMBeanServer, so this fixed name only
		// has to be unique inside that server.
		this.mBeanServer.registerMBean(htmlAdaptor, new ObjectName("Imogen Slave:id=htmladaptor"));
		// The connector is only created here, with a null environment map; it does not accept
		// clients until start is called.
		this.connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(serviceUrl, null, mBeanServer);
	}

	public final ObjectInstance registerBean(ManagedBean bean) throws InstanceAlreadyExistsException, MBeanRegistrationException,
			MalformedObjectNameException, NotCompliantMBeanException {
		return mBeanServer.registerMBean(bean, bean.getObjectName());
	}

	public final void start() throws IOException {
		logger.e("Starting: " + this);
		connectorServer.start();
		htmlAdaptor.a();
	}

	public final void stop() throws IOException {
		logger.e("Stopping: " + this);
		htmlAdaptor.b();
		connectorServer.stop();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(64);
		result.append(getClass().getSimpleName());
		result.append('[');
		result.append("url=").append(serviceUrl);
		result.append(",mBeanCount=").append(mBeanServer.getMBeanCount());
		result.append(']');
		return result.toString();
	}
}
