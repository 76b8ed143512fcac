/*
 * Logger2 sink that appends each logged line to the list it was given; TtyBuffer.getLines uses it.
 */
package com.alvilia.imogen.builder.builtin;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.builder.Logger2;

final class LinesCollector implements Logger2
{
    private final XmlLineList lines;

    LinesCollector(final TtyBuffer owner, final XmlLineList lines)
    {
        this.lines = lines;
    }

    public final void log(final String s)
    {
        lines.add(s);
    }
}
