/*
 * Exposes the slave's options and the global options as one dynamic MBean whose attributes carry a
 * "slave." or "global." prefix. The constructor copies every option value into a map and describes
 * each one as a readable, writable attribute, and get and set touch only that map. Nothing reaches
 * the real option objects until setAttributes, which copies the whole map into them, stores the
 * settings and restarts the slave. The reset operation wipes the stored settings, reloads default
 * values into the map and restarts on a separate thread.
 */
package com.alvilia.imogen.slave.management;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.PropertyAccessor;
import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.slave.Options;
import com.alvilia.imogen.slave.Slave;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;

import org.apache.log4j.Logger;

public class RemoteAdminOptions implements ObjectNameProvider, DynamicMBean
{
	/**
	 * Attribute values keyed by prefix, a dot and the property name. JMX reads and writes this
	 * map, not the option objects.
	 */
	private Map values;
	private MBeanAttributeInfo[] attributeInfos;
	private MBeanInfo beanInfo;
	private static final Logger logger = Logger.getLogger(RemoteAdminOptions.class);
	
	public RemoteAdminOptions()
	{
		try
		{
			values = new HashMap();
			List attributes = new LinkedList();
			
			collectAttributes(Slave.getInstance().getOptions(), "slave", attributes);
			collectAttributes(GlobalOptions.getInstance(), "global", attributes);
			
			attributeInfos = new MBeanAttributeInfo[attributes.size()];
			attributes.toArray(attributeInfos);
			
			MBeanOperationInfo[] operation_infos = new MBeanOperationInfo[1];
			
			// The single operation maps to the public no-argument reset method, which invoke later
			// finds again by name.
			operation_infos[0] = new MBeanOperationInfo("Reset To Defaults", getClass().getMethod("reset"));
			
			beanInfo = new MBeanInfo(getClass().getName(), "Slave Options. Click 'Apply' to save and restart this slave.", attributeInfos, null, operation_infos, new MBeanNotificationInfo[0]);
		}
		catch (Exception e)
		{
			// Any reflection or description failure is rethrown as a BuildException, so a
			// half-built bean is never returned.
			throw new BuildException(e);
		}
	}
	
	private void collectAttributes(PropertyAccessor accessor, String objectTypeName, List attributes)
	{
		List accessorPropertyNames = getOptionNames(accessor);
		for (Iterator i = accessorPropertyNames.iterator(); i.hasNext();)
		{
			String propertyName = (String) i.next();
			values.put(objectTypeName + "." + propertyName, accessor.getProperty(propertyName));
			
			Method getter = accessor.getGetter(propertyName);
			Method setter = accessor.getSetter(propertyName);
			
			String propertyId = objectTypeName + "." + propertyName;
			String attributeDescription = objectTypeName + " " + propertyName;
			
			DescriptorSupport descriptor = new DescriptorSupport("name=" + propertyId, "descriptorType=attribute", "persistPolicy=Never");
			// Each attribute is readable and writable, and its type is the name of the getter's
			// return type. It is flagged as an is-getter when the getter's name starts with "is".
			ModelMBeanAttributeInfo attributeInfo = new ModelMBeanAttributeInfo(propertyId, getter.getReturnType().getName(), attributeDescription, true, true, getter.getName().startsWith("is"), descriptor);
			attributes.add(attributeInfo);
		}
	}
	
	public ObjectName getObjectName()
			throws MalformedObjectNameException
	{
		return new ObjectName("Imogen Slave:id=options");
	}
	
	public void reset()
	{
		// clear the preferences
		System.out.println("Resetting options...\n");
		
		Settings2 settings = new Settings2();
		// Removing both prefixes drops every stored slave and global setting before the defaults
		// are reloaded below.
		settings.removePrefix("slave");
		settings.removePrefix("global");
		settings.save();
		
		// load the defaults again
		Options slaveOptions = new Options();
		List slaveOptionNames = getOptionNames(slaveOptions);
		for (Iterator i = slaveOptionNames.iterator(); i.hasNext();)
		{
			String key = (String) i.next();
			values.put("slave." + key, slaveOptions.getProperty(key));
		}
		List globalOptionNames = getOptionNames(GlobalOptions.getDefaults());
		for (Iterator i = globalOptionNames.iterator(); i.hasNext();)
		{
			String key = (String) i.next();
			values.put("global." + key, GlobalOptions.getDefaults().getProperty(key));
		}
		
		// The restart runs on a separate thread, so reset returns without waiting for it.
		new RestartThread(this).start();
	}
	
	private void applyValues(PropertyAccessor options, String prefix)
	{
		List optionNames = getOptionNames(options);
		for (Iterator i = optionNames.iterator(); i.hasNext();)
		{
			String key = (String) i.next();
			// Each option is looked up with the same prefix-dot-name key that collectAttributes
			// used.
			options.setProperty(key, values.get(prefix + "." + key));
		}
	}
	
	private static List getOptionNames(PropertyAccessor settable)
	{
		List names = PropertyAccessor.getPropertyNames(settable.getClass());
		// "help" is dropped from every list, so it is never exposed, reset or applied.
		names.remove("help");
		return names;
	}
	
	public Object getAttribute(String attributeId)
	{
		return values.get(attributeId);
	}
	
	public AttributeList getAttributes(String[] ids)
	{
		return null;
	}
	
	public MBeanInfo getMBeanInfo()
	{
		return beanInfo;
	}
	
	public Object invoke(String actionName, Object[] arguments, String[] argumentTypes)
	{
		try
		{
			// Only public no-argument methods of this class can be called. The arguments go
			// unused, and any lookup or call failure becomes a BuildException.
			return getClass().getMethod(actionName).invoke(this);
		}
		catch (Exception e)
		{
			throw new BuildException(e);
		}
	}
	
	public void setAttribute(Attribute attribute)
	{
		logger.error("JMX: " + attribute.getName() + "=" + attribute.getValue());
		values.put(attribute.getName(), attribute.getValue());
	}
	
	public AttributeList setAttributes(AttributeList attributes)
	{
		Iterator i, j;
		
		// Firstly set everything provided
		for (i = attributes.iterator(); i.hasNext();)
		{
			Attribute attribute = (Attribute) i.next();
			setAttribute(attribute);
		}
		
		// Now we look to see what is in the info but not in the returned values,
		// and set those to ""
		Set remainingNames = new TreeSet(values.keySet());
		for (i = attributes.iterator(); i.hasNext();)
		{
			Attribute a = (Attribute) i.next();
			remainingNames.remove(a.getName());
		}
		for (j = remainingNames.iterator(); j.hasNext();)
		{
			String key = (String) j.next();
			logger.error("JMX: Assuming " + key + "=''");
			values.put(key, "");
		}
		
		logger.info("JMX: Saving changes...");
		
		Slave slave = Slave.getInstance();
		Options slaveOptions = slave.getOptions();
		GlobalOptions globalOptions = GlobalOptions.getInstance();
		
		// Apply all our collected options to the PropertyAccessor objects themselves
		applyValues(slaveOptions, "slave");
		// Values must be applied before the diff below, which compares the live option objects
		// against freshly built defaults under each prefix.
		applyValues(globalOptions, "global");
		
		// Save the preferences
		Settings2 settings = new Settings2();
		settings.diff(slaveOptions, new Options(), "slave");
		settings.diff(globalOptions, GlobalOptions.getDefaults(), "global");
		settings.save();

		// Well, we've applied all the settings so restart the slave to activate them
		slave.restart();

		return attributes;
	}
}
