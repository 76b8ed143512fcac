/*
 * LineHandler that sends each line to a Logger2 through logPlain, for CommandResult.writeError;
 * the CommandResult argument is not kept.
 */
package com.alvilia.imogen.builder.command;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.LineHandler;

final class ErrorLineForwarder
	implements LineHandler
{
	private final Logger2 errorSink;

	public final void handleLine(final String s) {
		errorSink.logPlain(s);
	}

	ErrorLineForwarder(final CommandResult commandResult, final Logger2 errorSink) {
		this.errorSink = errorSink;
	}
}
