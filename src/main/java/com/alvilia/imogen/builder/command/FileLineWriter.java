/*
 * Writes each line to a file and then passes it to the delegate; close closes only the file, not
 * the delegate.
 */
package com.alvilia.imogen.builder.command;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class FileLineWriter implements LineWriter {
	private PrintWriter writer;
	private LineWriter delegate;

	public FileLineWriter(File out, LineWriter delegate) throws IOException {
		// FileWriter replaces any existing file content.
		writer = new PrintWriter(new FileWriter(out));
		this.delegate = delegate;
	}

	public final void close() {
		writer.close();
		writer = null;
	}

	public final void writeLine(String line) {
		writer.println(line);
		delegate.writeLine(line);
	}
}
