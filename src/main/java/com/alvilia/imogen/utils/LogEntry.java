package com.alvilia.imogen.utils;

/**
 * A timestamped entry with a title and a body.
 */
public final class LogEntry
{
	private long time;
	private String title;
	private String body;
	
	LogEntry(String title, String body)
	{
		// Creation time in milliseconds since the epoch.
		this.time = System.currentTimeMillis();
		this.title = title;
		this.body = body;
	}
	
	public final long getTime()
	{
		return time;
	}
	
	public final String getTitle()
	{
		return title;
	}
	
	public final String getBody()
	{
		return body;
	}
}
