/*
 * Reads standard input on a daemon thread that starts from its own constructor, so Builder
 * creating it begins listening at once. quit cancels the build, and stacktrace prints the stack of
 * the thread that built the monitor.
 */
package com.alvilia.imogen.builder;

import com.alvilia.collect.AddressUtils;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.utils.SafeThread;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * Reads commands ("quit", "stacktrace") from standard input.
 */
public final class StdInMonitor extends SafeThread {

    private final Builder builder;
    private final Thread mainThread;
    private volatile boolean stopped;

    StdInMonitor(final Builder builder) {
        this.builder = builder;

        mainThread = Thread.currentThread();

        // Daemon, so a thread blocked in readLine does not keep the JVM alive.
        setDaemon(true);
        setName("StdInMonitor");

        start();
    }

    @Override
    public void fire() {
        final LineNumberReader in = new LineNumberReader(new InputStreamReader(System.in));

        while (!stopped) {
            try {
                final String line = in.readLine();
                // End of input or a read error ends the loop for good.
                if (line == null) {
                    break;
                } else if (line.equalsIgnoreCase("quit")) {
                    builder.cancel();
                } else if (line.equalsIgnoreCase("stacktrace")) {
                    System.out.println(AddressUtils.formatStackTrace(mainThread.getStackTrace()));
                } else {
                    Logger2.getInstance().warn("Unknown command '" + line + "', ignoring.");
                }
            } catch (IOException error) {
                break;
            }
        }
    }

    /**
     * The flag is checked only between lines, so a thread blocked in readLine exits only after the
     * next line or end of input.
     */
    public void requestStop() {
        stopped = true;
    }
}
