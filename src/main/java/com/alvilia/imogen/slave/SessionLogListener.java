/*
 * Log sink that passes each string to its SlaveConnection's writer and flushes at once; calls on
 * one listener are serialized.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.builder.builtin.LogSink;

final class SessionLogListener implements LogSink {
    /**
     * Constructor.
     */
    SessionLogListener(SlaveConnection slave) {
        this.slave = slave;
    }
    
    public final synchronized void write(String s) {
        this.slave.writer.write(s);
        this.slave.writer.flush();
    }
    
    private SlaveConnection slave;
}
