package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.io.nexus.NioNexus;

/**
 * Called if we haven't heard from a host within the expected time.
 */
final class KeepAliveTimeoutTask implements Runnable {

    /**
     * Handler to kill.
     */
    private KeepAliveHandler handler;

    /**
     * Create pool timeout task.
     */
    KeepAliveTimeoutTask(KeepAliveHandler handler) {
        this.handler = handler;
    }

    /**
     * Disconnect.
     */
    public final void run() {
        // Posted through NioNexus by KeepAliveHandler.onTimeout; closes the key of the monitored
        // connection.
        NioNexus.closeKey(handler.connection.getKey());
    }

}
