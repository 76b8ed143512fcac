/*
 * Forwards each output line to the slave worker's sendNoop, one caller at a time per writer,
 * without logging it; SneakyThrows lets checked exceptions escape undeclared.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.builder.command.LineWriter;

import lombok.SneakyThrows;

final class SlaveLineWriter implements LineWriter
{
    private SlaveWorker slave;

    SlaveLineWriter(SlaveWorker slave)
    {
        this.slave = slave;
    }

    @SneakyThrows
    public final synchronized void writeLine(String line)
    {
        slave.sendNoop(line);
    }
}
