/*
 * Passes each output line first to the worker's log and then to its sendNoop, one caller at a time
 * per writer; SneakyThrows lets checked exceptions escape undeclared.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.builder.command.LineWriter;

import lombok.SneakyThrows;

final class LoggingLineWriter implements LineWriter
{
    private SlaveWorker slave;

    LoggingLineWriter(SlaveWorker slave)
    {
        this.slave = slave;
    }

    @SneakyThrows
    public final synchronized void writeLine(String line)
    {
        slave.log(line);
        slave.sendNoop(line);
    }
}
