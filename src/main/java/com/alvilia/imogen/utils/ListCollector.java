/*
 * Adapts OutputPump to a list: each line given to emitLine is appended to the XmlLineList passed
 * in.
 */
package com.alvilia.imogen.utils;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.exec.OutputPump;

final class ListCollector extends OutputPump
{
	private final XmlLineList collector;

	ListCollector(String threadName, XmlLineList collector)
	{
		super(threadName);

		this.collector = collector;
	}

	@Override
	public void emitLine(String line)
	{
		collector.add(line);
	}
}
