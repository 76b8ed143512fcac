package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.command.LineWriter;

/**
 * Copies each line a command writes into the runner's output window.
 */
final class ConsoleLineWriter implements LineWriter
{
    private BuildRunner owner;

    ConsoleLineWriter(BuildRunner owner)
    {
        this.owner = owner;
    }

    public final void writeLine(String line)
    {
        owner.appendLine(line);
    }
}
