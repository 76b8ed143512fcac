/*
 * LineHandler that sends each line to a Logger2 through log, for
 * CommandResult.writeOutput(Logger2); the CommandResult argument is ignored.
 */
package com.alvilia.imogen.builder.command;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.LineHandler;

final class OutputLineForwarder
	implements LineHandler
{

	private final Logger2 sink;

	OutputLineForwarder(final CommandResult commandResult, final Logger2 sink) {
		this.sink = sink;
	}

	public final void handleLine(final String s) {
		sink.log(s);
	}
}
