/*
 * Discards every line; serves as LineWriter.NULL_WRITER.
 */
package com.alvilia.imogen.builder.command;

final class NullLineWriter implements LineWriter {
	public final void writeLine(String line) {
	}
}
