/*
 * Watches a host's connection for one-byte pings; each ping touches the host and restarts its
 * 60-second timeout, and on expiry a posted task closes the connection's key. Entering the state
 * registers this handler as the host's task.
 */
package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.builder.TimeoutManager;
import com.alvilia.imogen.io.nexus.InterestMode;
import com.alvilia.imogen.io.nexus.NioNexus;
import com.alvilia.imogen.channel.state.State;
import com.alvilia.imogen.channel.state.StateMachine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Installed handler used to receive ping messages used to keep connection alive.
 */
public final class KeepAliveHandler extends State {

    private Host pool;
    
    StateMachine connection;

    public KeepAliveHandler(Host pool, StateMachine connection) {
        super(InterestMode.Reading);
        this.pool = pool;
        this.connection = connection;
        new StringBuilder("Monitoring KeepAlives from ").append(pool).toString();
        // The first 60000 ms window starts at construction, so a host that never pings is still
        // timed out.
        TimeoutManager.getInstance().schedule(pool, 60000L);
    }

    @Override
    public final void onEnter(StateMachine state) {
        pool.setTask(this);
    }

    @Override
    public final boolean read(ByteBuffer buffer, ReadableByteChannel channel) throws IOException {
        buffer.clear();
        // A limit of 1 reads at most one byte per call; a read of 0 or -1 bytes leaves the running
        // timer untouched.
        buffer.limit(1);
        int count;
        if ((count = channel.read(buffer)) == 1) {
            new StringBuilder("Ping from ").append(pool).toString();
            pool.touch();
            TimeoutManager.getInstance().cancel(pool);
            TimeoutManager.getInstance().schedule(pool, 60000L);
        }
        return false;
    }

    /**
     * Called when the keep-alive timeout expires.
     */
    public final void onTimeout() {
        TimeoutManager.getInstance().cancel(pool);
        NioNexus.getInstance().post(new KeepAliveTimeoutTask(this));
    }

}
