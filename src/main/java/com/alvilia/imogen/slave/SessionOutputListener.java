/*
 * Like the log listener, but first records each string through the connection's logMessage, then
 * writes it to the connection's writer and flushes.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.builder.builtin.LogSink;

final class SessionOutputListener implements LogSink {

    /**
     * Constructor.
     */
    SessionOutputListener(SlaveConnection slave) {
        this.slave = slave;
    }

    public final synchronized void write(String s) {
        this.slave.logMessage(s);
        this.slave.writer.write(s);
        this.slave.writer.flush();
    }

    private SlaveConnection slave;
}
