/*
 * Lets a bean supply the JMX name under which it is registered.
 */
package com.alvilia.imogen.slave.management;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public interface ObjectNameProvider
{
	public ObjectName getObjectName()
		throws MalformedObjectNameException;
}
