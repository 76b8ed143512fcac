package com.alvilia.imogen.builder.builtin;

import com.alvilia.imogen.builder.command.LineWriter;

/**
 * A LineWriter that discards every line written to it.
 */
final class NullOutput implements LineWriter
{
	public final void writeLine(String line)
	{
	}
}
