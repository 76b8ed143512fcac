/*
 * Gives subclasses reflective access to their own properties by name, using the public methods of
 * the runtime class. Getters are looked up by an "is" or "get" prefix and setters by a "set"
 * prefix. propertyNames lists the readable properties of simple types, and hashCode and equals
 * walk that list, reading each value through getProperty. Two objects are therefore equal when
 * their classes give the same name list in the same order and every value matches. Read failures
 * are printed and yield null, while write failures raise BuildException.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.error.BuildException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BeanProperties {

	/**
	 * Boxed and primitive forms of the eight primitives, plus String; propertyNames keeps only
	 * getters whose return type is one of these.
	 */
	private static final Set SUPPORTED_TYPES;

	static {
		SUPPORTED_TYPES = new HashSet();
		SUPPORTED_TYPES.add(Byte.class);
		SUPPORTED_TYPES.add(Boolean.class);
		SUPPORTED_TYPES.add(Character.class);
		SUPPORTED_TYPES.add(Short.class);
		SUPPORTED_TYPES.add(Integer.class);
		SUPPORTED_TYPES.add(Long.class);
		SUPPORTED_TYPES.add(Float.class);
		SUPPORTED_TYPES.add(Double.class);
		SUPPORTED_TYPES.add(String.class);
		SUPPORTED_TYPES.add(Byte.TYPE);
		SUPPORTED_TYPES.add(Boolean.TYPE);
		SUPPORTED_TYPES.add(Character.TYPE);
		SUPPORTED_TYPES.add(Short.TYPE);
		SUPPORTED_TYPES.add(Integer.TYPE);
		SUPPORTED_TYPES.add(Long.TYPE);
		SUPPORTED_TYPES.add(Float.TYPE);
		SUPPORTED_TYPES.add(Double.TYPE);
	}

	/**
	 * Builds "set" plus propName with its first letter upper-cased, so "size" becomes "setSize",
	 * and returns the first public method with that name, or null. Only the name is matched, so
	 * with overloads the pick depends on getMethods order. An empty propName throws from
	 * substring.
	 */
	public final Method findSetter(final String propName) {
		final Method[] methods = this.getClass().getMethods();
		final String setMethodName = new StringBuilder().insert(0, "set").append(propName.substring(0, 1).toUpperCase()).append(propName.substring(1)).toString();
		Method setter = null;
		
		{
			for (final Method m : methods) {
				if (m.getName().equals(setMethodName)) {
					setter = m;
					break;
				}
			}
		}
		return setter;
	}

	/**
	 * "is" is tried before "get", so for "valid" a method isValid wins over getValid; parameters
	 * are not checked.
	 */
	public final Method findGetter(final String propName) {
		Method getter = null;
		final Method[] methods = this.getClass().getMethods();
		
		{
			final StringBuilder capitalised = new StringBuilder().insert(0, propName.substring(0, 1).toUpperCase()).append(propName.substring(1));
			if ((getter = findMethod(methods, new StringBuilder().insert(0, "is").append(capitalised).toString())) == null) {
				getter = findMethod(methods, new StringBuilder().insert(0, "get").append(capitalised).toString());
			}
		}
		return getter;
	}

	/**
	 * Returns null both when no getter exists and when the call fails, after printing to standard
	 * error, so a caller cannot tell a failure from a null value.
	 */
	public final Object getProperty(final String propName) {
		Object value = null;
		final Method getter = this.findGetter(propName);
		
		{
			if (getter == null) {
				System.err.println(new StringBuilder().insert(0, "No getter found for ").append(propName).toString());
			}
			else {
				try {
					value = getter.invoke(this, new Object[0]);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	/**
	 * Linear scan in which the first method with a matching name wins.
	 */
	private static Method findMethod(final Method[] methods, final String name) {
		Method found = null;
		
		{
			for (final Method method : methods) {
				if (method.getName().equals(name)) {
					found = method;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * The missing-setter BuildException is thrown inside the try, so the catch wraps it again as
	 * "Error setting ..." with the first exception as its cause.
	 */
	public final void setProperty(final String propName, final Object value) {
		try {
			final Method setter = this.findSetter(propName);
			
			if (setter == null) {
				throw new BuildException(new StringBuilder().insert(0, "No setter for ").append(propName).append(" in ").append(this.getClass()).toString());
			}
			setter.invoke(this, value);
		}
		catch (Exception e) {
			throw new BuildException(new StringBuilder().insert(0, "Error setting ").append(propName).append(" to ").append(value).toString(), e);
		}
	}

	/**
	 * Calls a two-argument setter with a key and a value. A SecurityException during lookup is
	 * printed and the call returns without setting anything. Failures during the call keep only
	 * the message, not the cause.
	 */
	public final void addProperty(final String propName, final Object key, final Object value) {
		
		Method setter;
		
		try {
			setter = this.findSetter(propName);
			
			if (setter == null) {
				throw new BuildException(new StringBuilder().insert(0, "No setter for ").append(propName).append(" in ").append(this.getClass()).toString());
			}
		}
		catch (SecurityException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			setter.invoke(this, new Object[] {
				key,
				value
			});
		}
		catch (Exception e2) {
			throw new BuildException(new StringBuilder().insert(0, "Adding ").append(propName).append(" ").append(key).append("=").append(value).append(": ").append(e2.getMessage()).toString());
		}
	}

	// Names of public, non-static, non-abstract getters with no parameters and a simple return type
	public static List propertyNames(final Class aClass) {
		final List names = new LinkedList();
		final Method[] methods = aClass.getMethods();
		
		{
			for (int count = methods.length, i = 0; i < count; ++i) {
				final Method m = methods[i];
				if (BeanProperties.SUPPORTED_TYPES.contains(m.getReturnType())) {
					if (m.getParameterTypes().length <= 0) {
						// Any one of these modifiers excludes the method.
						if ((m.getModifiers() & (Modifier.ABSTRACT | Modifier.STATIC | Modifier.PRIVATE)) == 0x0) {
							String propName = null;
							// Strips the prefix and lower-cases the first letter, so "getName"
							// gives "name" and "isOpen" gives "open".
							if (m.getName().startsWith("get")) {
								propName = m.getName().substring(3);
							}
							else if (m.getName().startsWith("is")) {
								propName = m.getName().substring(2);
							}
							if (propName != null) {
								names.add(new StringBuilder().insert(0, Character.toLowerCase(propName.charAt(0))).append(propName.substring(1)).toString());
							}
						}
					}
				}
			}
		}
		return names;
	}

	/**
	 * Folds the values with 31 in propertyNames order, counting null as 0; values 2 then 3 give
	 * 31*2+3 = 65.
	 */
	public int hashCode() {
		int hash = 0;
		for (final Object prop : propertyNames(this.getClass())) {
			final Object value = this.getProperty((String)prop);
			hash = 31 * hash + (value == null ? 0 : value.hashCode());
		}
		return hash;
	}

	public boolean equals(final Object that) {
		boolean eq = true;
		if (that == null) {
			eq = false;
		}
		else if (!(that instanceof BeanProperties)) {
			eq = false;
		}
		else {
			
			{
				final BeanProperties map = (BeanProperties)that;
				
				{
					final List names = propertyNames(this.getClass());
					// The lists are compared in order, so different classes with identical
					// property name lists can still compare equal.
					if (!names.equals(propertyNames(map.getClass()))) {
						eq = false;
					}
					else {
						
						{
							for (final Object prop : names) {
								final Object value = this.getProperty((String)prop);
								// Null matches only null; the first mismatch ends the loop.
								if (value == null ? map.getProperty((String)prop) != null : !value.equals(map.getProperty((String)prop))) {
									eq = false;
									break;
								}
							}
						}
					}
				}
			}
		}
		return eq;
	}
}
