/*
 * Hosts a private MBean server that can be reached two ways: through a JMX connector server at the
 * given service URL, and through an HTML adaptor on an HTTP port. The constructor builds both but
 * starts neither, so start must be called afterwards. Beans added through registerBean have their
 * names remembered. After stop shuts down both front ends, it unregisters those names, so the same
 * names can be registered again.
 */
package com.alvilia.imogen.slave.management;

import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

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

import org.apache.log4j.Logger;

public class JmxServer
{
	private static final Logger logger = Logger.getLogger(JmxServer.class);
	private final JMXServiceURL serviceUrl;
	private final MBeanServer mBeanServer;
	private final JMXConnectorServer connectorServer;
	private final HtmlAdaptorServer htmlAdaptor = new HtmlAdaptorServer();
	/**
	 * Object names of beans added by registerBean. The HTML adaptor is registered directly, so it
	 * is not listed and stays registered after stop.
	 */
	private ArrayList registeredBeans = new ArrayList();
	
	public JmxServer(JMXServiceURL url, int httpPort)
			throws IOException, InstanceAlreadyExistsException, MBeanRegistrationException, MalformedObjectNameException, NotCompliantMBeanException
	{
		serviceUrl = url;
		mBeanServer = MBeanServerFactory.createMBeanServer();
		htmlAdaptor.setPort(httpPort);
		ObjectName name = new ObjectName("Imogen Slave:id=htmladaptor");
		mBeanServer.registerMBean(htmlAdaptor, name);
		// No environment map is passed, so the connector uses its defaults. It stays inactive
		// until start.
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mBeanServer);
	}
	
	public final ObjectInstance registerBean(ObjectNameProvider bean)
			throws InstanceAlreadyExistsException, MBeanRegistrationException, MalformedObjectNameException, NotCompliantMBeanException
	{
		if (registeredBeans == null)
			registeredBeans = new ArrayList();
		registeredBeans.add(bean.getObjectName());
		return mBeanServer.registerMBean(bean, bean.getObjectName());
	}
	
	public final void start() throws IOException
	{
		logger.info("Starting: " + this);
		connectorServer.start();
		htmlAdaptor.start();
	}
	
	public final void stop() throws IOException
	{
		logger.info("Stopping: " + this);
		htmlAdaptor.stop();
		connectorServer.stop();
		// Each unregister failure is logged and the loop moves on, so one failing name does not
		// stop the rest.
		for (Iterator iterator = registeredBeans.iterator(); iterator.hasNext(); )
		{
			ObjectName beanId = (ObjectName) iterator.next();
			try
			{
				mBeanServer.unregisterMBean(beanId);
			}
			catch (Exception e)
			{
				logger.info("Error unregistering " + beanId.toString(), e);
			}
		}
		registeredBeans.clear();
	}
	
	public String toString()
	{
		StringBuilder s = new StringBuilder(64);
		s.append(getClass().getSimpleName());
		s.append('[');
		s.append("url=").append(serviceUrl);
		// The count includes every bean in the server, the HTML adaptor among them.
		s.append(",mBeanCount=").append(mBeanServer.getMBeanCount());
		s.append(']');
		return s.toString();
	}
}
