/*
 * Reflective base class whose subclasses expose getter and setter methods that are looked up by
 * name on the runtime class and then invoked. getPropertyNames enumerates the no-argument getters
 * that return primitives, their wrappers or String. equals and hashCode compare instances by the
 * values those getters return. getProperty prints failures and returns null, while setProperty and
 * addProperty throw BuildException.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.error.BuildException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Class to provide easy access to object properties through their getter and
 * setter methods.
 */
public class PropertyAccessor {

	/**
	 * Primitive types, their wrappers and String; only getters returning one of these count as
	 * properties. The static block at the end of the class fills it.
	 */
	private static final Set valueTypes;

	public PropertyAccessor() {
		super();
	}

	public final Method getSetter(final String propertyName) {
		Method method = null;
		final Method[] allMethods = getClass().getMethods();
		// The first letter is uppercased, so "foo" gives "setFoo"; an empty name fails in
		// substring. The first method with that name in getMethods order is taken, whatever its
		// parameters.
		final String methodName = "set" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring( 1);
		for (final Method candidate : allMethods) {
			if (candidate.getName().equals( methodName)) {
				method = candidate;
				break;
			}
		}
		return method;
	}

	/**
	 * Returns the getter method for the specified property. Tries 'isXXXXX' as a
	 * method name first and then 'getXXXXXX'; returns null if neither are found.
	 * 
	 */
	public final Method getGetter(final String propertyName) {
		final Method[] allMethods = getClass().getMethods();

		final String uppercasedPropertyName = propertyName.substring(0, 1).toUpperCase()
				+ propertyName.substring( 1);

		// The "is" form wins when both exist, e.g. isEnabled over getEnabled.
		Method method = findMethod(allMethods, "is" + uppercasedPropertyName);
		if (method == null) {
			method = findMethod(allMethods, "get" + uppercasedPropertyName);
		}

		return method;
	}

	public final Object getProperty(final String propertyName) {

		final Method getter = getGetter(propertyName);
		if (getter == null) {
			// A missing getter and a getter that throws both yield null, the same as a property
			// whose value is null.
			System.err.println("No getter found for " + propertyName);
			return null;
		}

		try {
			return getter.invoke(this);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	private static Method findMethod(final Method[] allMethods, final String string) {
		Method method = null;
		for (final Method candidate : allMethods) {
			final String name = candidate.getName();
			if (name.equals(string)) {
				method = candidate;
				break;
			}
		}
		return method;
	}

	public final void setProperty(final String name, final Object value)
	{

		Method setMethod;
		try {
			setMethod = getSetter(name);
			if (setMethod == null) {
				// This BuildException is thrown inside the try, so the catch below wraps it again
				// as "Error setting ...".
				throw new BuildException("No setter for " + name + " in " + getClass());
			}

			setMethod.invoke(this, value);
		}
		catch (final Exception e) {
			throw new BuildException("Error setting " + name + " to " + value, e);
		}
	}

	/**
	 * Sets an 'indexed value', which has a setter with two parameters: an index
	 * value and the data item.
	 */

	public final void addProperty(final String name, final Object number, final Object value)
	{
		Method setMethod;
		try {
			setMethod = getSetter(name);
			// This BuildException is not a SecurityException, so it leaves the method directly;
			// only a SecurityException is printed and ignored.
			if (setMethod == null) {
				throw new BuildException("No setter for " + name + " in " + getClass());
			}
		}
		catch (final SecurityException e1) {
			e1.printStackTrace();
			return;
		}

		final Object[] args = new Object[] {
				number, value
		};

		try {
			// The setter is called with two arguments, index first and value second, so it must
			// take exactly two parameters.
			setMethod.invoke(this, args);
		}
		catch (final Exception e) {
			// Only the cause's message is kept; the original exception is not attached.
			throw new BuildException("Adding " + name + " " + number + "=" + value + ": " + e.getMessage());
		}
	}

	public static List getPropertyNames(final Class type)
	{
		final List propertyNames = new LinkedList();

		final Method[] allMethods = type.getMethods();
		String methodName;
		String mod;
		for (final Method method : allMethods) {
			// Skips methods returning a non-value type, taking parameters, or that are private,
			// static or abstract; getClass is excluded because Class is not a value type.
			if (!valueTypes.contains(method.getReturnType())
					|| method.getParameterTypes().length > 0
					|| (method.getModifiers() & (Modifier.PRIVATE | Modifier.STATIC | Modifier.ABSTRACT)) != 0)
			{
				continue;
			}

			methodName = null;
			if (method.getName().startsWith("get")) {
				methodName = method.getName().substring(3);
			}
			else if (method.getName().startsWith("is")) {
				methodName = method.getName().substring(2);
			}
			if (methodName != null) {
				// The get/is prefix is stripped and the first letter lowercased, e.g. getName
				// gives "name" and isEnabled gives "enabled".
				mod = Character.toLowerCase(methodName.charAt(0)) + methodName.substring(1);
				propertyNames.add(mod);
			}
		}

		return propertyNames;
	}

	public boolean equals(final Object object) {
		if (object == null) {
			return false;
		}

		if (!(object instanceof PropertyAccessor)) {
			return false;
		}
		final PropertyAccessor p = (PropertyAccessor) object;
		final List propertyNames = getPropertyNames(getClass());
		// Both classes must yield equal name lists, in the same order, before any values are
		// compared.
		if (!propertyNames.equals(getPropertyNames(p.getClass()))) {
			return false;
		}

		for (final Iterator iterator = propertyNames.iterator(); iterator.hasNext();) {
			final String name = (String) iterator.next();
			final Object value = getProperty(name);
			// Two null values count as equal; otherwise this side's value decides equality through
			// its equals.
			if (value == null) {
				if (p.getProperty(name) != null) {
					return false;
				}
				continue;
			}
			if (!value.equals(p.getProperty(name))) {
				return false;
			}
		}

		return true;
	}

	public int hashCode() {
		int hash = 0;
		for (final Iterator iterator = getPropertyNames(getClass()).iterator(); iterator.hasNext();) {
			final String name = (String) iterator.next();
			final Object value = getProperty(name);
			// Each name and then its value are folded in with multiplier 31, using 0 for a null
			// value, so objects whose names and values match in the same order get the same hash.
			hash = 31 * hash + name.hashCode();
			hash = 31 * hash + (value == null ? 0 : value.hashCode());
		}
		return hash;
	}

	static {
		valueTypes = new HashSet();
		valueTypes.add(Byte.class);
		valueTypes.add(Boolean.class);
		valueTypes.add(Character.class);
		valueTypes.add(Short.class);
		valueTypes.add(Integer.class);
		valueTypes.add(Long.class);
		valueTypes.add(Float.class);
		valueTypes.add(Double.class);
		valueTypes.add(String.class);
		valueTypes.add(Byte.TYPE);
		valueTypes.add(Boolean.TYPE);
		valueTypes.add(Character.TYPE);
		valueTypes.add(Short.TYPE);
		valueTypes.add(Integer.TYPE);
		valueTypes.add(Long.TYPE);
		valueTypes.add(Float.TYPE);
		valueTypes.add(Double.TYPE);
	}
}
