/*
 * Listens for discovery replies on one address and stores each reply as a SlaveInfo in the shared
 * results map, keyed by the reply's resolved address, with latency measured from a start time
 * shared by every probe.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.discovery.PongReceiver;
import com.alvilia.imogen.discovery.ReceivedMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

final class HostProbe extends PongReceiver {

    private final long startNanos;
    private final Map results;

    HostProbe(InetAddress address, long startNanos, Map results) throws IOException {
        super(address);

        this.startNanos = startNanos;
        this.results = results;
    }

    @Override
    public final void onMessage(ReceivedMessage message) {
        SlaveInfo info = new SlaveInfo(message.getPacket(),
                                       message,
                                       (int) ((System.nanoTime() - startNanos) / 1000000));

        results.put(info.getAddress(), info);
    }

}
