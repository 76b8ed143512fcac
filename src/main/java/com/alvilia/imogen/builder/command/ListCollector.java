/*
 * LineHandler that appends each line to a given XmlLineList; CommandResult.getStrings uses it to
 * copy file-backed output into memory.
 */
package com.alvilia.imogen.builder.command;

import com.alvilia.imogen.builder.LineHandler;
import com.alvilia.util.XmlLineList;

final class ListCollector
	implements LineHandler
{						
	private final XmlLineList lines;

	public final void handleLine(final String s) {
		lines.add(s);
	}

	ListCollector(final CommandResult commandResult, final XmlLineList lines) {
		this.lines = lines;
	}
}
