/*
 * An immutable log entry holding a category, a message and the wall-clock time in milliseconds at
 * which it was created.
 */
package com.alvilia.imogen.utils;

public final class LogRecord
{
	private long timestamp;

	private String category;

	private String message;

	LogRecord(final String category, final String message)
	{
		timestamp = System.currentTimeMillis();
		this.category = category;
		this.message = message;
	}

	public final long getTime()
	{
		return timestamp;
	}

	public final String getCategory()
	{
		return category;
	}

	public final String getMessage()
	{
		return message;
	}
}
