package com.alvilia.imogen.builder.command;

import com.alvilia.imogen.Logger2;

/**
 * A simple implementation of LineWriter which sends messages to the Logger
 */
public final class LogWriter extends CommandResult {
	/**
	 * Construct an empty LogWriter with a result code of -1
	 */
	public LogWriter() {
		this(-1);
	}

	/**
	 * Construct an empty LogWriter with a specified result code
	 * @param resultCode the result code
	 */
	public LogWriter(int resultCode) {
		super(resultCode);
	}

	/**
	 * Send its text to the logger
	 * @param line text to be sent to Logger
	 */
	@Override
	public final void writeLine(String line) {
		// Neither override calls super, so lines go only to the logger and CommandResult does not
		// record them.
		Logger2.getInstance().log(line);
	}

	/**
	 * Send its text to the logger
	 * @param line text to be sent to Logger
	 */
	@Override
	public final void add(String line) {
		Logger2.getInstance().log(line);
	}
}
