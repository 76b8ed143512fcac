/*
 * Logger2 sink that prints each logged line with a line break to its PrintStream;
 * TtyBuffer.printTo uses it.
 */
package com.alvilia.imogen.builder.builtin;

import com.alvilia.imogen.builder.Logger2;

import java.io.PrintStream;

final class PrintStreamSink implements Logger2
{
    private final PrintStream stream;

    PrintStreamSink(final TtyBuffer owner, final PrintStream stream)
    {
        this.stream = stream;
    }

    public final void log(final String s)
    {
        stream.println(s);
    }
}
