package com.alvilia.imogen.utils;

import com.alvilia.collect.StringList;
import com.alvilia.imogen.log.LogSink;

/**
 * Log sink that appends each line it receives to the given list.
 */
final class ListCollector extends LogSink
{
	private final StringList collector;

	ListCollector(String testNode, StringList collector)
	{
		super(testNode);

		this.collector = collector;
	}

	@Override
	public void handleLine(String line)
	{
		collector.add(line);
	}
}
