package com.alvilia.imogen.builder.builtin;

/**
 * A LogSink that discards every line written to it.
 */
final class NullOutput implements LogSink
{
	public final void write(String line)
	{
	}
}
