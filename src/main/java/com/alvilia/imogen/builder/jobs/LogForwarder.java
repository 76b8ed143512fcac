package com.alvilia.imogen.builder.jobs;

import com.alvilia.imogen.builder.builtin.LogSink;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.slaves.LocalWorker;

/**
 * A sink that forwards each line to both the worker's log and the
 * job-specific TTY buffer.
 */
final class LogForwarder
    implements LogSink
{
    private final LocalWorker primaryLog;
    private final TtyBuffer secondaryLog;

    LogForwarder(final BuildJob job, final LocalWorker logger, final TtyBuffer tty)
    {
        this.primaryLog = logger;
        this.secondaryLog = tty;
    }

    /**
     * Every line goes to the worker log first, then to the job's TTY buffer.
     */
    public final void writeLine(final String line)
    {
        this.primaryLog.log(line);
        this.secondaryLog.addLine(line);
    }
}
