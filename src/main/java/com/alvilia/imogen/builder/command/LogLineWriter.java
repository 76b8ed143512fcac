/*
 * Sends each line to the shared Logger2 log.
 */
package com.alvilia.imogen.builder.command;

import com.alvilia.imogen.Logger2;

final class LogLineWriter implements LineWriter {
	public final void writeLine(String line) {
		Logger2.getInstance().log(line);
	}
}
