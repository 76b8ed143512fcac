/*
 * Runs one build job on a remote worker over a socket channel. execute checks that the job may be
 * distributed and writes a description of it: label, outputs, databases, the files the worker may
 * need, commands and properties. It then reads back one byte per file saying which files to
 * stream, reads the output lines and an error code, and pulls outputs and databases back through
 * syncResource. The sent set lasts across jobs on this connection, so a file is announced only
 * once. onTimeout sets timedOut and closes the reader so a blocked read fails, and execute maps
 * that failure to error 4004.
 */
package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.NamedValue2;
import com.alvilia.imogen.RemoteMode;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.DatabaseSpec;
import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.builder.Action;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.BuildTimer;
import com.alvilia.imogen.builder.TimeoutManager;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.net.ChannelWriter;
import com.alvilia.imogen.builder.transfer.CompressionMode;
import com.alvilia.imogen.builder.net.SocketFileReader;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.errors.BuildException;
import com.alvilia.imogen.errors.DecompressionException;
import com.alvilia.imogen.errors.WrappedBuildException;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.utils.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * RemoteWorker.
 */
public final class RemoteWorker extends Worker implements Action {
    private final SocketChannel        socket;
    private final ChannelWriter        writer;
    private final SocketFileReader     reader;
    private Set                        packages;
    /**
     * Resources already announced on this connection; execute removes them from each later job's
     * file list.
     */
    private Set                        sent;
    /**
     * Resources whose timestamp still has to be applied, mapped to that timestamp; flushTouches
     * drains it.
     */
    private Map                        touchTimes;
    /**
     * receiveTime, workTime and sendTime add up milliseconds over every job this worker runs.
     */
    private long                       receiveTime;
    private long                       workTime;
    private long                       sendTime;
    /**
     * Volatile because onTimeout writes it and execute reads it.
     */
    private volatile boolean           timedOut;
    private long                       timeout;
    private Settings                   properties;
    /**
     * Slot i holds the resource for command i when that command is force-sent, and null otherwise.
     */
    private Resource[]                 executables;



    /**
     * Constructor.
     * 
     * @param pool the pool
     * @param host the host
     * @param num the num
     * @param local the local
     * @param packages the packages
     * @param socket the socket
     * @param reader the reader
     * @param writer the writer
     */
    RemoteWorker(WorkerPool pool, Host host, int num, boolean local, Set packages, SocketChannel socket,
            SocketFileReader reader, ChannelWriter writer) {
        // Worker name is the host name, a slash and the number, for example "buildbox/3".
        super(pool, host, host.getHostName() + "/" + num);

        this.socket = socket;
        this.reader = reader;
        this.writer = writer;
        this.packages = packages;

        // Default value returned by getTimeout until setTimeout replaces it.
        timeout = 10000;
        sent = new HashSet();
        touchTimes = new HashMap();
        properties = new Settings();
        executables = new Resource[32];

        // The package set is joined into the host's tools description.
        host.setTools(packages);
    }

    /**
     * Sets the property.
     * 
     * @param name the name
     * @param value the value
     */
    public void setProperty(String name, String value) {
        // Stored entries are added last to each job's properties, so a name set here overrides the
        // built-in keys of the same name.
        properties.put(name, value);
    }

    /**
     * closes file readers and calls superclass.
     */
    @Override
    public void stop() {
        // Both streams are closed under this object's lock before the superclass stops the worker.
        synchronized (this) {
            StreamUtils.closeQuietly(writer);
            StreamUtils.closeQuietly(reader);
        }

        super.stop();
    }

    /**
     * Sends the job to the remote worker and waits for its results.
     * 
     * @param session the build session
     * @return the result buffer
     */
    @Override
    public TtyBuffer execute(BuildSession session) {
        // Preconditions: the job must be a BuildJob with a tool whose distribution is not Never;
        // otherwise execute throws before touching the socket.
        if (!(job instanceof BuildJob))
            throw new WrappedBuildException("Tried to distribute " + job);

        BuildJob buildJob = (BuildJob)job;
        BuildTool tool = buildJob.getToolSet();
        if (tool == null)
            throw new WrappedBuildException(buildJob + " has no tool, how does it smell?");

        if (tool.getDistribution() == RemoteMode.Never)
            throw new WrappedBuildException(buildJob + " is set to never distribute, but was given to remote worker...");

        this.context = session;
        File file;
        int count;

        try {
            /*
             * set up timeout
             */
            timedOut = false;
            // A timeout is scheduled only for a positive timestamp; the finally block cancels it
            // under the same condition.
            if (buildJob.getTimestamp() > 0)
                TimeoutManager.getInstance().schedule(this, buildJob.getTimestamp());

            /*
             * send job to worker
             */
            setState(WorkerState.Sending);
            new StringBuilder("Sending ").append(buildJob).append(" to ").append(name).toString();
            // The debug record gets the set of files sent before this job.
            if (debugRecord != null)
                debugRecord.recordCached(sent);

            long beforeSend = System.currentTimeMillis();
            List databases = tool.getDatabases();

            /*
             * setup
             */
            writer.writeInt(1);
            writer.writeString(((BuildJob)job).getLabel());

            // Resolves each force-sent command to a project executable; a missing one throws
            // IOException, which the catch below turns into an error buffer.
            for (int i = 0; i < buildJob.commands.size(); i++) {
                Tool exe = (Tool)buildJob.commands.get(i);
                if (exe.isForceSend()) {
                    Resource resource = session.getProject().findExecutable(exe.getCommand());
                    if (resource == null)
                        throw new IOException("The executable " + exe + " is marked as 'send', but does not exist");

                    executables[i] = resource;
                } else
                    executables[i] = null;
            }

            /*
             * core outputs
             */
            writer.writeInt(((BuildJob)job).getOutputCount() + databases.size());

            long value;
            // Each output is written as its file name, uncompressed, followed by its size, or -1
            // when it has no size.
            for (int i = 0; i < ((BuildJob)job).getOutputCount(); i++) {
                file = buildJob.getOutput(i).getFile();
                writer.writeUncompressed(file);
                if (((BuildJob)job).getOutput(i).isSized())
                    value = ((BuildJob)job).getOutput(i).getSizeValue().longValue();
                else
                    value = -1;
                writer.writeLong(value);
            }

            /*
             * all database outputs
             */
            count = 0;
            // count tallies the present databases, because only those are later announced as
            // required files and get a byte in the reply.
            for (Iterator it = databases.iterator(); it.hasNext(); ) {
                DatabaseSpec db = (DatabaseSpec)it.next();
                Resource dba = db.select(this);
                writer.writeString(dba.getFullName());
                if (dba.isPresent()) {
                    writer.writeLong(dba.getCount().longValue());
                    ++count;
                } else
                    writer.writeLong(-1);
            }

            /*
             * source files
             */
            writer.writeString(buildJob.getName());

            /*
             * collect required files (including executables)
             */
            Set all = new HashSet(buildJob.collectDependencies());
            // Force-sent executables join the dependencies, so they travel like any other required
            // file.
            for (int i = 0; i < buildJob.commands.size(); i++)
                if (executables[i] != null)
                    all.add(executables[i]);

            /*
             * remove previously transferred files
             */
            all.removeAll(sent);

            /*
             * remove files that are not to be sent
             */
            for (Iterator it = all.iterator(); it.hasNext(); ) {
                // Non-sendable dependencies are dropped before the count is written, so the
                // announced number matches the names that follow.
                Resource dependency = (Resource)it.next();
                if (dependency.isSendable() == false)
                    it.remove();
            }

            /*
             * send required files
             */
            writer.writeInt(all.size() + count);

            for (Iterator it = all.iterator(); it.hasNext(); ) {
                Resource file2 = (Resource)it.next();
                new StringBuilder("Required: ").append(file2).toString();
                writer.writeString(file2.getFullName());
                writer.writeLong(file2.getCount().longValue());
            }

            /*
             * Send database specifications to the worker.
             */
            for (Iterator it = databases.iterator(); it.hasNext(); ) {
                // Second pass over the databases; it must see the same present ones as the first
                // pass so that exactly count names follow the files.
                DatabaseSpec db = (DatabaseSpec)it.next();
                Resource dba = db.select(this);
                if (dba.isPresent()) {
                    new StringBuilder("Database: ").append(dba).toString();
                    writer.writeString(dba.getFullName());
                    writer.writeLong(dba.getCount().longValue());
                }
            }

            /*
             * commands
             */
            writer.writeInt(buildJob.commands.size());

            // Each command is written with its executable slot, null when the worker should use
            // its own.
            for (int i = 0; i < buildJob.commands.size(); i++) {
                Tool cmdObj = (Tool)buildJob.commands.get(i);
                cmdObj.writeCommand(writer, executables[i]);
                Logger2.getInstance().verbose("Remote launching " + buildJob.commands.get(i));
            }

            // This local Settings hides the field; the field's entries are merged in last and the
            // whole set is serialized with '|' between entries.
            Settings properties = new Settings();
            properties.put("environment", tool.describeDatabases(buildJob.getEnvironment(), buildJob.getName(), this));
            properties.put("timeout", String.valueOf(buildJob.getTimestamp()));
            properties.put("relocate", tool.getRelocation().name());
            properties.put("prelocate", tool.getPrelocation().name());
            properties.put("msErrors", (session.getOptions().isMsErrors() ? "true" : "false"));
            properties.setBoolean("interruptible", tool.isInterruptible());
            properties.putAll(this.properties);
            writer.writeString(properties.serialize('|'));
            writer.flush();

            /*
             * sync with worker - send it the files it requires
             */
            byte[] required = new byte[all.size() + count];
            // The worker replies with one byte per announced file, files first and then present
            // databases; the value 1 means it wants the file.
            reader.readBytes(required);

            Set recording = null;
            if (debugRecord != null)
                recording = new TreeSet();

            int index = 0;
            // all is not changed between announcing and sending, so this walk meets files in the
            // same order as the reply bytes.
            for (Iterator it = all.iterator(); it.hasNext(); ++index) {
                Resource file2 = (Resource)it.next();
                if (required[index] == 1) {
                    new StringBuilder("Sending: ").append(file2).toString();
                    writer.writeFile(file2.getFile(), CompressionMode.DONT_COMPRESS);

                    if (recording != null)
                        recording.add(file2);
                }
            }

            for (Iterator it = databases.iterator(); it.hasNext(); ) {
                DatabaseSpec db = (DatabaseSpec)it.next();
                Resource dba = db.select(this);
                if (dba.isPresent()) {
                    if (required[index] == 1) {
                        new StringBuilder("Sending: ").append(dba).toString();
                        writer.writeFile(dba.getFile(), CompressionMode.DONT_COMPRESS);
                        if (recording != null)
                            recording.add(dba);
                    }
                    // index moves only for present databases, which keeps it in step with the
                    // bytes, e.g. three files and two present databases use bytes 0 to 4.
                    ++index;
                }
            }

            if (debugRecord != null)
                debugRecord.recordSent(recording);

            /*
             * mark as sent
             */
            sent.addAll(all);
            // Every announced file is now in sent, including those the worker declined, so later
            // jobs never announce them again.
            writer.flush();

            /*
             * receive result
             */
            long beforeRun = System.nanoTime();
            long afterSend = System.currentTimeMillis();
            setState(WorkerState.Working);
            new StringBuilder("Waiting for ").append(buildJob).append(" results from ").append(name).toString();
            // Applies touches left pending by an earlier job; a false result is ignored here.
            flushTouches();
            this.result = new TtyBuffer();

            String line;
            // A null string ends the output lines; each line is added while holding the buffer's
            // lock, and the error code follows the lines.
            while ((line = reader.readString()) != null) {
                synchronized (this.result) {
                    this.result.addLine(line);
                }
                log(line);
            }

            int errorCode = reader.readInt();
            this.result.setErrorCode(errorCode);

            /*
             * add to timings
             */
            if (this.result.failed() == false) {
                // runTime is in nanoseconds; setStartTime gets milliseconds, e.g. 2,500,000,000 ns
                // becomes 2500, while BuildTimer gets the raw nanoseconds.
                long runTime = System.nanoTime() - beforeRun;
                buildJob.setStartTime(runTime / 1000000);
                BuildTimer.getInstance().record(buildJob, runTime);
            }

            long beforeReceive = System.currentTimeMillis();
            setState(WorkerState.Receiving);

            // Error code 1001 from the worker turns into a -1234 buffer before any files are
            // synced.
            if (this.result.getErrorCode() == 1001)
                return new TtyBuffer(-1234);

            /*
             * if it failed then don't copy any files back
             */
            if (this.result.failed() == false) {
                // One timestamp is shared by every resource touched during this receive.
                Long date = beforeReceive;

                try {
                    /*
                     * receive outputs
                     */
                    for (Iterator it = buildJob.getOutputs().iterator(); it.hasNext(); ) {
                        NamedValue2 output = (NamedValue2)it.next();
                        Resource resource = (Resource)output.getValue();
                        syncResource(date, resource);
                    }

                    /*
                     * receive databases
                     */
                    for (Iterator it = databases.iterator(); it.hasNext(); ) {
                        DatabaseSpec db = (DatabaseSpec)it.next();
                        Resource resource = db.select(this);
                        syncResource(date, resource);
                    }
                } catch (DecompressionException e) {
                    Logger2.getInstance().warn("Decompression failed:\n" + e.getMessage() + "\nFile locked?");
                    // A decompression failure aborts the rest of the receive and returns error
                    // 3004.
                    return new TtyBuffer(3004);
                }

                buildJob.invalidate();
            }

            // Send time runs from beforeSend to afterSend, work time to beforeReceive, receive
            // time to now; e.g. 0, 400, 5400, 5600 adds 400, 5000 and 200.
            long afterReceive = System.currentTimeMillis();
            receiveTime += afterReceive - beforeReceive;
            sendTime += afterSend - beforeSend;
            workTime += beforeReceive - afterSend;

            // A timeout that fired after all reads succeeded still marks the result as error 4004.
            if (timedOut) {
                result.addLine("Error: Timeout waiting for " + name);
                result.setErrorCode(4004);
            }

            return result;
        } catch (IOException e) {
            // The failure is classified in order: timeout gives 4004, cancelled session 1001,
            // anything else -1234; each case sets stopped.
            if (timedOut) {
                stopped = true;
                TtyBuffer buffer2 = new TtyBuffer(4004);
                buffer2.addLine("Error: Timeout waiting for " + name);
                return buffer2;
            }

            if (session.isCancelled()) {
                stopped = true;
                return new TtyBuffer(1001);
            }

            // In verbose mode the message falls back to the exception text when it has none.
            if (session.getOptions().isVerbose()) {
                String message = e.getMessage();
                if (message == null)
                    message = e.toString();

                Logger2.getInstance().print(
                        "[I/O error from " + getName() + ": " + message + " whilst " + buildJob.getLabel() + ", retrying]");
            }

            stopped = true;
            return new TtyBuffer(-1234);
        } catch (BuildException g) {
            // A build exception prints its stack trace, stops the worker and returns 666.
            g.printStackTrace();

            stopped = true;
            return new TtyBuffer(666);
        } finally {
            /*
             * Cancel any job timeouts.
             */
            if ((buildJob.getTimestamp() > 0) && (!timedOut))
                TimeoutManager.getInstance().cancel(this);

            /*
             * Spin until all pending touches are applied.
             */
            while (!flushTouches())
                Thread.yield();
        }
    }

    /**
     * Sync resource.
     * 
     * @param beforeReceive the before receive
     * @param resource the resource
     */
    private void syncResource(Long beforeReceive, Resource resource) {
        // Each resource gets a boolean; true is followed by a length, where -1 means delete the
        // local copy and any other value means a file follows.
        boolean receive = reader.readBoolean();

        /*
         * Cases here: receive, delete, touch and skip.
         */
        if (receive) {
            long length = reader.readLong();

            if (length != -1) {
                new StringBuilder("Receiving ").append(resource).toString();
                reader.receiveFile(resource.getFile());

                resource.invalidate();
            } else {
                new StringBuilder("Deleting ").append(resource).toString();
                resource.delete();
            }
        } else {
            // When nothing is sent, a present resource keeps its local content but gets the
            // receive timestamp, queued so it can be applied again later.
            if (resource.isPresent()) {
                new StringBuilder("Touching ").append(resource).toString();
                resource.setTimestamp(beforeReceive.longValue());
                touchTimes.put(resource, beforeReceive);
            } else
                new StringBuilder("Skipping ").append(resource).toString();
        }
    }

    /**
     * Flush touches.
     * 
     * @return true, if successful
     */
    private boolean flushTouches() {
        // Removes each entry whose setLastModifiedTime returns true; an empty map returns true at
        // once.
        for (Iterator it = touchTimes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            if (((Resource)entry.getKey()).setLastModifiedTime((Long)entry.getValue()))
                it.remove();
        }

        return touchTimes.isEmpty();
    }

    /**
     * Reset.
     */
    @Override
    public void reset() {
        // Retries every millisecond until all touches are applied; an interrupt restores the flag
        // and returns with touches still pending.
        while (flushTouches() == false) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            System.out.println("Syncing...");
        }
    }

    /**
     * the priority of the remote worker - low.
     * 
     * @return the priority
     */
    @Override
    int getPriority() {
        return 6;
    }

    /**
     * Checks if is local.
     * 
     * @return true, if is local
     */
    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * A remote worker accepts specific packages. They must match our packages
     * *explicitly*.
     * 
     * @param listing the listing
     * @return true, if successful
     */
    @Override
    public boolean accepts(ToolPackage listing) {
        String packageVersion = listing.getVersion();

        boolean versionMatch;
        // A "*" version matches any pool; otherwise it must equal the pool's os ignoring case,
        // e.g. "linux" matches "Linux", and the package must be in this worker's set.
        if (packageVersion.equals("*"))
            versionMatch = true;
        else
            versionMatch = packageVersion.equalsIgnoreCase(pool.getOs());

        return (versionMatch && packages.contains(listing));
    }

    /**
     * If we still have our socket object, close it.
     */
    @Override
    protected void cleanup() {
        try {
            if (socket == null)
                return;

            // An IOException from close is only printed.
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a timeout, marks this worker as timed out and closes the reader so
     * that the pending IO operation fails.
     * 
     * @see Action#onTimeout()
     */
    public void onTimeout() {
        // The job is read once into a local, so the null check and the label use the same job.
        Job job = this.job;
        if (job != null) {
            Logger2.getInstance().warn("Timeout waiting for " + this + ", " + job.getLabel());

            timedOut = true;
            // Closing the reader makes a blocked read in execute throw IOException, which the
            // catch there reports as timeout error 4004.
            StreamUtils.closeQuietly(reader);
        }
    }

    /**
     * Gets the timeout.
     * 
     * @return the timeout
     */
    @Override
    long getTimeout() {
        return timeout;
    }

    /**
     * Sets the timeout.
     * 
     * @param timeout the timeout to set
     */
    void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Gets a hash code.
     * 
     * @return the hash code of the name
     */
    @Override
    public int getKey2() {
        // Key is the hash code of getName().
        return getName().hashCode();
    }
}
