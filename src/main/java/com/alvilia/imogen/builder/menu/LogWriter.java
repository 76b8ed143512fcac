/*
 * Lets a scan write into its window by appending each line, followed by a newline, to that
 * window's text.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.command.LineWriter;

final class LogWriter implements LineWriter {
	private ScanTask owner;

	LogWriter(ScanTask task) {
		owner = task;
	}

	public final void writeLine(String message) {
		owner.appendText(new StringBuilder(String.valueOf(message)).append("\n").toString());
	}

}
