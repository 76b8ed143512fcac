package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.builtin.LogSink;

final class OutputLogger implements LogSink
{
    private ExecuteJob owner;

    OutputLogger(ExecuteJob this$0)
    {
        this.owner = this$0;
    }

    /**
     * Each message goes both to standard output and to the job's output.
     */
    public final void log(String message)
    {
        System.out.println(message);
        owner.appendOutput(message);
    }
}
