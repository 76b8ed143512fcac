/*
 * Forwards each line it is handed to Logger2.log, so quiet mode and verbose prefixes apply.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.LineHandler;

final class LogLineHandler implements LineHandler {

	private final Logger2 logger;
	
	LogLineHandler(CommandGroup commands, Logger2 logger) {
		this.logger = logger;
	}
	public final void handleLine(final String line) {
		this.logger.log(line);
	}
}
