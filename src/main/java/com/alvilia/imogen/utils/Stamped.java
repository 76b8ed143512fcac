package com.alvilia.imogen.utils;

/**
 * Pairs a value with a long timestamp, and toString shows only the value.
 */
final class Stamped
{
	Object value;
	long timestamp;

	public Stamped(Object value, long timestamp)
	{
		this.value = value;
		this.timestamp = timestamp;
	}

	public final String toString()
	{
		return value.toString();
	}
}
