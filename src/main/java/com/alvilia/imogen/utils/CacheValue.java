/*
 * Holds one cached value together with the stamp it was stored under, which PersistentCache
 * compares on lookup.
 */
package com.alvilia.imogen.utils;

final class CacheValue
{
	Object value;

	long stamp;

	public CacheValue(final Object value, final long stamp)
	{
		this.value = value;
		this.stamp = stamp;
	}

	public final String toString()
	{
		return value.toString();
	}
}
