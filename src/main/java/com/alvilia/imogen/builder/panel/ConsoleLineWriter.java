package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.command.LineWriter;

final class ConsoleLineWriter implements LineWriter
{
    private BuildRunner owner;

    ConsoleLineWriter(BuildRunner runner)
    {
        this.owner = runner;
    }

    /**
     * Each message goes both to standard output and to the job's output.
     */
    public final void writeLine(String message)
    {
        System.out.println(message);
        owner.appendLine(message);
    }
}
