/*
 * Line handler that appends each line it receives to a CommandJob's output window through
 * appendLine, one call per line.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.LineHandler;

final class OutputLineForwarder implements LineHandler
{
    private CommandJob job;

    OutputLineForwarder(CommandJob job)
    {
        this.job = job;
    }

    /* (non-Javadoc)
     * @see com.alvilia.imogen.builder.LineHandler#handleLine(java.lang.String)
     */
    public final void handleLine(String line)
    {
        job.appendLine(line);
    }
}
