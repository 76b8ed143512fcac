/*
 * Forwards each line logged during a command run into the TtyBuffer passed to the constructor.
 */
package com.alvilia.imogen.error;

import com.alvilia.imogen.builder.builtin.LogSink;
import com.alvilia.imogen.builder.builtin.TtyBuffer;

final class LogListener implements LogSink {

    private final TtyBuffer sink;

    LogListener(InjectHandler injectHandler, TtyBuffer buffer) {
        this.sink = buffer;
    }

    public final void log(String line) {
        sink.addLine(line);
    }

}
