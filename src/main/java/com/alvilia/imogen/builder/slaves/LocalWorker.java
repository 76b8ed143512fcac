/*
 * Worker that runs jobs in this process for the local host. execute runs the assigned job through
 * job.assign, then times it and records the time. Each worker lazily opens its own
 * ServerConnection to the build cache, which clearCache or stop closes. Priority 4 and timeout 0
 * are fixed for every local worker.
 */
package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.BuildTimer;
import com.alvilia.imogen.builder.ServerConnection;
import com.alvilia.imogen.builder.builtin.CommandRunner;
import com.alvilia.imogen.builder.builtin.TtyBuffer;

import java.io.IOException;

public final class LocalWorker extends Worker
{
    private CommandRunner outputLog;
    private int workerIndex;
    private ServerConnection buildCache;

    public LocalWorker(final WorkerPool pool, final Host host, final String name, final int index) {
        super(pool, host, name);
        this.workerIndex = index;
        this.outputLog = new CommandRunner(name);
    }

    @Override
    public final TtyBuffer execute(final BuildSession builder) {
        this.setState(WorkerState.Working);
        // Timing starts before the fresh result buffer is made and the job is assigned. Only a
        // result that has not failed updates the job's timeout and the BuildTimer, so a failed run
        // leaves the earlier figures alone.
        final long start = System.nanoTime();
        this.result = new TtyBuffer(0);
        this.job.assign(this, builder);
        if (!this.result.failed()) {
            final long time = System.nanoTime() - start;
            // Nanoseconds to milliseconds: 2,500,000,000 ns gives a timeout of 2500.
            this.job.setTimeout(time / 1000000L);
            BuildTimer.getInstance().record(this.job, time);
        }
        return this.result;
    }

    @Override
    final int getPriority() {
        return 4;
    }

    @Override
    public final boolean isLocal() {
        return true;
    }

    @Override
    public final void reset() {
    }

    @Override
    public final boolean accepts(final ToolPackage tool) {
        return tool.isCompatible();
    }

    @Override
    protected final void cleanup() {
        this.outputLog.cancel();
    }

    @Override
    public final void stop() {
        if (this.buildCache != null) {
            this.buildCache.close();
        }
        this.outputLog.cancel();
        super.stop();
    }

    @Override
    final long getTimeout() {
        return 0L;
    }

    @Override
    public final int getKey2() {
        return this.workerIndex;
    }

    public final CommandRunner notifyChange() {
        return this.outputLog;
    }

    public final WorkerPool getPool2() {
        return this.server;
    }

    /**
     * Opens the connection on the first call, naming it by the worker index as a string and
     * passing 600000 as its last argument. If opening throws, the trace is printed and null is
     * returned; the field stays null, so the next call tries again.
     */
    public final ServerConnection getCache2(final BuildSession project) {
        if (this.buildCache == null) {
            try {
                this.buildCache = new ServerConnection(project.getOptions().getCache(), Integer.toString(this.workerIndex), 600000);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return this.buildCache;
    }

    /**
     * Closes and forgets the connection so the next getCache2 opens a new one; stop closes it
     * without clearing the field.
     */
    public final void clearCache() {
        if (this.buildCache != null) {
            this.buildCache.close();
            this.buildCache = null;
        }
    }
}
