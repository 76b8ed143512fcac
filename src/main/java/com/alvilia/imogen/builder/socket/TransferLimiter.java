package com.alvilia.imogen.builder.socket;

import java.util.concurrent.Semaphore;

/**
 * Global limiter for network I/O.
 */
public final class TransferLimiter {

    /**
     * At most four file bodies stream at once across all writers. The semaphore is fair, so
     * waiting senders get permits in arrival order.
     */
    public static final Semaphore transferPermits = new Semaphore(4, true);

}
