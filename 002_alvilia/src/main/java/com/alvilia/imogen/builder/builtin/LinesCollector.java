package com.alvilia.imogen.builder.builtin;

import com.alvilia.collect.StringList;
import com.alvilia.imogen.builder.Logger2;

final class LinesCollector implements Logger2
{
    private final StringList lines;

    LinesCollector(final TtyBuffer owner, final StringList lines)
    {
        this.lines = lines;
    }

    public final void log(final String s)
    {
        lines.add(s);
    }
}
