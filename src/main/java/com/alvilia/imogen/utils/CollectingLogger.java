/*
 * An output pump that appends each line it emits to the XmlLineList given at construction,
 * collecting the output for later use.
 */
package com.alvilia.imogen.utils;

import com.alvilia.imogen.exec.OutputPump;
import com.alvilia.util.XmlLineList;

final class CollectingLogger extends OutputPump
{
	private final XmlLineList target;

	CollectingLogger(final String threadName, final XmlLineList target)
	{
		super(threadName);
		this.target = target;
	}

	public final void emitLine(final String line)
	{
		target.add(line);
	}
}
