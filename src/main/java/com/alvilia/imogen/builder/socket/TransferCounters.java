/*
 * Process-wide atomic counters for file transfers; SocketFileWriter adds to bytesSent in flush and
 * sendChannel and increments filesSent once per streamed file, and resetCounters sets all four
 * back to zero one at a time.
 */
package com.alvilia.imogen.builder.socket;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static counters to track global file-transfer activity over the network.
 */
public final class TransferCounters {

    public static final AtomicLong bytesSent = new AtomicLong(0);
    public static final AtomicLong bytesQueued = new AtomicLong(0);

    public static final AtomicInteger filesSent = new AtomicInteger(0);
    public static final AtomicInteger filesQueued = new AtomicInteger(0);

    public static void resetCounters() {

        bytesSent.set(0);
        filesSent.set(0);
        bytesQueued.set(0);
        filesQueued.set(0);
    }
}
