package com.alvilia.util;

/**
 * Where one line of a combined validation buffer came from: the source file and its line number
 * there.
 */
public final class LineSource
{
    private final String source;
    private final Integer lineNumber;

    public LineSource(final String source, final Integer lineNumber)
    {
        this.source = source;
        this.lineNumber = lineNumber;
    }

    public final Object getSource()
    {
        return source;
    }

    public final Object getLineNumber()
    {
        return lineNumber;
    }
}
