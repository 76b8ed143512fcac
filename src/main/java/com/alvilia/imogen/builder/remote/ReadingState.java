/*
 * A reading state for a worker's channel in which each byte received renews the worker's 60000 ms
 * timeout, while end of stream raises EOFException. Entering it registers the state with the
 * worker, replacing any earlier one. release cancels the timeout and queues a KeyTask so that the
 * key is cancelled through the Nexus queue.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.State;
import com.alvilia.imogen.io.nexus.InterestMode;
import com.alvilia.imogen.io.nexus.Nexus;
import com.alvilia.imogen.builder.TimeoutScheduler;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public final class ReadingState extends State {

    public ReadingState(WorkerInfo worker, ChannelStateMachine machine) {
        super(InterestMode.Reading);
        this.worker = worker;
        this.machine = machine;
    }

    ChannelStateMachine machine;
    private WorkerInfo worker;

    @Override
    public final void enter(ChannelStateMachine machine) {
        worker.setReadingState(this);
    }

    @Override
    public final boolean read(ByteBuffer buf, ReadableByteChannel channel) throws IOException {
        buf.clear();
        // With limit 1, each call reads at most one byte; a read that returns 0 bytes changes
        // nothing.
        buf.limit(1);
        int bytesRead;
        if ((bytesRead = channel.read(buf)) == 1) {
            // Any byte received resets the worker's timeout.
            worker.touch();
            TimeoutScheduler.getInstance().cancel(worker);
            TimeoutScheduler.getInstance().schedule(worker, 60000L);
        } else if (bytesRead == -1) {
            throw new EOFException();
        }
        return false;
    }

    public final void release() {
        TimeoutScheduler.getInstance().cancel(worker);
        Nexus.getInstance().enqueue(new KeyTask(this));
    }
}
