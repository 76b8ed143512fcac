/*
 * LineHandler that passes each line to a LineWriter and wraps any exception from writeLine in a
 * RuntimeException; it is used by CommandResult.writeOutput(LineWriter).
 */
package com.alvilia.imogen.builder.command;

import com.alvilia.imogen.builder.LineHandler;

import java.io.IOException;

final class CommandResultForwarder
	implements LineHandler
{
	private final LineWriter sink;

	public final void handleLine(final String s) {
		try {
			sink.writeLine(s);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	CommandResultForwarder(final CommandResult commandResult, final LineWriter sink) {
		this.sink = sink;
	}
}
