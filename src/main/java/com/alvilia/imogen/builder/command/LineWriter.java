/*
 * Sink for output lines, with shared writers that discard or log them.
 */
package com.alvilia.imogen.builder.command;

public interface LineWriter {
	static final LineWriter NULL_WRITER = new NullLineWriter();
	static final LineWriter LOG_WRITER = new LogLineWriter();

	void writeLine(String line);
}
