package com.alvilia.imogen.builder.net;

import java.util.concurrent.atomic.AtomicLong;

/**  A couple of counters for bytes sent/received */
public final class TransferCounters
{
    /**
     * Shared by all writers; AtomicLong keeps concurrent additions from being lost.
     */
    public static final AtomicLong bytesSent = new AtomicLong(0L);
    public static final AtomicLong bytesReceived = new AtomicLong(0L);
}
