/*
 * LineHandler that prints each line to a PrintStream for CommandResult.writeOutput(PrintStream),
 * which flushes the stream after the last line.
 */
package com.alvilia.imogen.builder.command;

import com.alvilia.imogen.builder.LineHandler;

import java.io.PrintStream;

final class PrintStreamWriter
	implements LineHandler
{

	private final PrintStream stream;

	PrintStreamWriter(final CommandResult commandResult, final PrintStream stream) {
		this.stream = stream;
	}

	public final void handleLine(final String s) {
		stream.println(s);
	}
}
