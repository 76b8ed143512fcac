/*
 * Drives one slot on a remote build host over a socket. distribute sends a job's description,
 * outputs, databases, offered input files and commands. It then streams the remote output lines
 * back and pulls changed outputs and emitted files. Keepalives from expire and the job request
 * share the sender, so the running flag, changed only under lock, decides when expire may write.
 * run3 marks a timeout and closes the receiver so blocked reads fail. Timestamps that cannot be
 * set at once are kept in touchTimes and retried by flushTouches.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.Command;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.Environment;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.SendPolicy;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.ToolFile;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.WorkerDatabase;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.BuildStatistics2;
import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.command.LogWriter;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.socket.CompressionMode;
import com.alvilia.imogen.builder.socket.InputSocket;
import com.alvilia.imogen.builder.socket.SocketFileWriter;
import com.alvilia.imogen.discovery.Expirable;
import com.alvilia.imogen.discovery.ExpiryChecker;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.FileAccessException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.util.BuildFileSet;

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
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a remote worker
 */
public final class RemoteWorker extends BuildInfo
    implements Expirable, Task
{
    /**
     * Set to null by close, after which getConnection returns null.
     */
    private SocketChannel channel;
    private final SocketFileWriter sender;
    private final InputSocket receiver;
    /**
     * Tool tags this slot offers; matches requires the requested Environment to be among them.
     */
    private Set tags;
    /**
     * receiveTime, workTime and sendTime accumulate milliseconds across every job run in this
     * slot.
     */
    private long receiveTime;
    private long workTime;
    private long sendTime;
    /**
     * Inputs already transferred on this connection, which later jobs leave out of their offer.
     * Every offered input is added, including ones the remote declined.
     */
    private Set sentItems;

    /**
     * BuildFiles whose last-modified time still has to be set, mapped to the rounded time. An
     * entry leaves once setLastModified succeeds.
     */
    private Map touchTimes;
    /**
     * Volatile because run3 sets it from another thread while distribute is blocked reading.
     */
    private volatile boolean timedOut;
    /**
     * Defaults to 10000 and is replaced through setTimeout. distribute uses the job's own value
     * instead.
     */
    private long timeout;
    private StringMap extraParams;
    /**
     * Executables to ship per command, indexed like job.commands. resolveExecutables fills it, and
     * it has room for 32 commands.
     */
    private BuildFile[] sendables;
    /**
     * Guards running so that expire() only writes a keepalive while execute() is inside a job and
     * the job data has been sent.
     */
    private Object lock = new Object();
    /**
     * Refreshed when a job starts sending and after each successful keepalive; getLastSeen returns
     * it.
     */
    private long lastActivity;
    private volatile boolean running;

    /**
     * Shared by all workers so that temp file names from concurrent downloads of the same target
     * differ.
     */
    private static final AtomicInteger tempCounter = new AtomicInteger(0);
    private int slotId;

    /**
     * Registers with ExpiryChecker at once, so expire may be called before the first job.
     */
    public RemoteWorker(WorkerPool pool, WorkerInfo info, int slotId, boolean dedicated, Set tags,
                        SocketChannel channel, InputSocket receiver, SocketFileWriter sender)
    {
        super(pool, info, slotId);
        this.channel = channel;
        this.receiver = receiver;
        this.sender = sender;
        this.tags = tags;
        this.timeout = 10000L;
        this.slotId = slotId;
        this.sentItems = new HashSet();
        this.touchTimes = new HashMap();
        this.extraParams = new StringMap();
        this.sendables = new BuildFile[32];
        info.setToolNames(tags);
        lastActivity = System.currentTimeMillis();

        ExpiryChecker.getInstance().add(this);
    }

    /**
     * Extra key/value pairs added after the standard parameters of every job sent on this slot.
     */
    public final void addParameter(String name, String value)
    {
        extraParams.put(name, value);
    }

    /**
     * Marks the slot running for the whole call so expire may send keepalives. distribute itself
     * clears the flag while it writes the request.
     */
    @Override
    protected final CommandResult execute(BuildManager buildManager)
    {
        synchronized (lock)
        {
            running = true;
        }
        CommandResult result = distribute(buildManager);
        synchronized (lock)
        {
            running = false;
        }
        return result;
    }

    /**
     * Throws for jobs that are not Job instances, have no tool, or whose tool never distributes.
     * Inside the try, an I/O failure becomes a result code instead of an exception: 4004 after a
     * timeout, 1001 when the build manager says to skip, and -1234 otherwise. Any other exception
     * gives 666, and every failure sets errored.
     */
    public final CommandResult distribute(BuildManager buildManager)
    {

        if(!(job instanceof Job))
            throw new BuildException("Tried to distribute " + job);

        Job job= (Job) this.job;
        Tool tool = job.getTool();
        if(tool == null)
            throw new BuildException(job + " has no tool, how does it smell?");

        if(tool.getDistribute() == SendPolicy.Never)
            throw new BuildException(job + " is set to never distribute, but was given to remote worker...");

        this.manager = buildManager;
        // Shadows the timeout field with the job's own value; zero or less schedules no timeout.
        long timeout = job.getTimestamp();

        try
        {
            this.timedOut = false;
            if(timeout > 0L)
                TimeoutScheduler.getInstance().schedule(this, timeout);


            setState(WorkerState.Sending);
            if(listener != null) listener.onSendStart(sentItems);

            long delivery = System.currentTimeMillis();
            this.lastActivity = delivery;
            List<WorkerDatabase> dbs = tool.getDatabases();

            // Keepalives must not be mixed into the request bytes, so expire stays blocked from
            // writing until the files are sent.
            synchronized (lock)
            {
                running = false;
            }
            // A leading 1 starts a job; expire writes 0 on the same stream as a keepalive.
            sender.writeInt(1);
            sender.writeString(job.getDescription());
            resolveExecutables(buildManager, job);
            int knownDbCount = sendOutputsAndDatabases(job, dbs);
            sender.writeString(job.getWorkingDir());

            // Example: dependencies {a, b} plus a shipped executable c, with a sent by an earlier
            // job, leave {b, c}. Absolute files are then dropped, since only relative ones are
            // offered.
            Set<BuildFile> allInputs= new HashSet<BuildFile>(job.getAllDependencies());
            for(int i=0; i<job.commands.size(); i++)
                if(sendables[i] != null)
                    allInputs.add(sendables[i]);

            allInputs.removeAll(sentItems);
            Iterator<BuildFile> filesToSend= allInputs.iterator();
            while (filesToSend.hasNext())
            {
                BuildFile file= filesToSend.next();
                if(!file.isRelative())
                    filesToSend.remove();
            }


            sendRequirements(dbs, knownDbCount, allInputs);

            launchRemote(job);

            StringMap params= new StringMap();
            params.put("environment", tool.describeDatabases(job.commands.getTool(), job.getWorkingDir(), this));
            params.put("timeout", timeout + "");
            params.put("relocate", tool.getRelocation().name());
            params.put("prelocate", tool.getPrelocation().name());
            List<ToolFile> emits= tool.getEmits();
            if(!emits.isEmpty())
                params.put("emits", ToolFile.serialize(emits));

            params.put("msErrors", buildManager.getOptions().isMsErrors()?"true":"false");
            params.putBoolean("interruptible", tool.isInterruptible());
            // Added last, after the standard keys.
            params.putAll(extraParams);

            // All parameters travel as one string with '|' between entries.
            sender.writeString(params.serialize('|'));
            sender.flush();

            // One byte per offered entry: inputs first, then only the databases that exist. The
            // three passes over dbs must agree on exists(), or the count, the names and the reply
            // bytes drift apart.
            byte[] sendResponse= new byte[allInputs.size() + knownDbCount];
            // Blocks until the remote has replied to every offer; sendFiles then transfers the
            // entries answered with 1.
            receiver.readBytes(sendResponse);

            TreeSet<BuildFile> sentFiles= null;
            if(listener != null)
                sentFiles= new TreeSet<BuildFile>();
            sendFiles(dbs, allInputs, sendResponse, sentFiles);
            if(listener != null) listener.onFilesSent(sentFiles);
            sentItems.addAll(allInputs);

            sender.flush();
            // From here the remote is executing, so keepalives may be written again.
            synchronized (lock)
            {
                running = true;
            }

            // nanoTime measures the build time, while currentTimeMillis marks the phase boundaries
            // for the running totals.
            long time = System.nanoTime();
            long send = System.currentTimeMillis();
            setState(WorkerState.Working);

            // Applies timestamp touches left over from an earlier job before waiting on this one.
            flushTouches();
            // Live-output jobs collect lines in a LogWriter, all others in a plain CommandResult.
            if(job.getOutputMode() != TtyMode.Live)
                result = new CommandResult();
            else
                result = new LogWriter();

            String line;
            // Lines arrive until readString returns null. Lines reading "<<no-op>>" carry no
            // output and are dropped.
            while ((line = receiver.readString()) != null)
            {
                if(!line.equals("<<no-op>>"))
                {
                    // Each line is added under result's monitor and then passed to publish.
                    synchronized(result)
                    {
                        result.add(line);
                    }
                    publish(line);
                }
            }

            int returnCode= receiver.readInt();
            result.setReturnCode(returnCode);

            // Example: 2,500,000,000 ns is recorded on the job as 2500 ms, while the statistics
            // get the raw nanoseconds. A failed build records a very large time instead.
            if(!result.failed())
            {
                long timePassed = System.nanoTime() - time;
                job.recordBuildTime(timePassed / 1000000L, buildManager.getContext());
                BuildStatistics2.getInstance().recordTask(job, timePassed);
            }
            else
            {
                job.recordBuildTime(999999999999999999L, buildManager.getContext());
            }

            long receivePart1= System.currentTimeMillis();

            setState(WorkerState.Receiving);

            // A remote return code of 1001 yields -1234, the same code an I/O error returns. It
            // also skips receiving results and updating the timing totals.
            if(result.getReturnCode() == 1001)
                return new CommandResult(-1234);

            if(!result.failed())
            {
                try
                {
                    // Outputs are fetched only for successful runs; a FileAccessException while
                    // writing them gives 3004.
                    receiveResults(buildManager, job, dbs, emits, System.currentTimeMillis());
                }
                catch (FileAccessException afe)
                {
                    Logger2.getInstance().warn("Decompression failed:\n" + afe.getMessage() + "\nFile locked?");
                    return new CommandResult(3004);
                }
                job.invalidateOutputs();
            }

            // Example: delivery at 1000, send at 1200, receivePart1 at 5200 and receivePart2 at
            // 5300 add 200 to sendTime, 4000 to workTime and 100 to receiveTime.
            long receivePart2 = System.currentTimeMillis();
            receiveTime += receivePart2 - receivePart1;
            sendTime += send - delivery;
            workTime += receivePart1 - send;

            // A timeout that fired without breaking a read still turns the result into 4004.
            if(timedOut)
            {
                result.add("Error: Timeout waiting for " + getName());
                result.setReturnCode(4004);
            }

            return result;
        }
        catch (IOException e)
        {
            // run3 closing the receiver usually leads here, which is why timedOut is checked
            // before anything else.
            if(timedOut)
            {
                errored = true;
                CommandResult loss= new CommandResult(4004);
                loss.add("Error: Timeout waiting for " + getName());
                return loss;
            }
            if(buildManager.shouldSkip())
            {
                errored = true;
                return new CommandResult(1001);
            }
            if(buildManager.getOptions().isVerbose())
            {
                String message= e.getMessage();
                if(message == null)
                    message= e.toString();
                Logger2.getInstance().log("[I/O error from " + getName() + ": " + message +
                        " whilst " + job.getDescription() + ", retrying]");
            }
            errored = true;
            return new CommandResult(-1234);
        }
        catch (Exception bre)
        {
            bre.printStackTrace();
            errored = true;
            return new CommandResult(666);
        }
        finally
        {
            // Cancels only when the timeout has not already fired.
            if(timeout > 0L && !timedOut)
                TimeoutScheduler.getInstance().cancel(this);

            // Spins, yielding between attempts, until every pending timestamp has been applied.
            while(!flushTouches())
                Thread.yield();
        }
    }

    /**
     * Reads results in the order the remote writes them: one syncFile per output entry, then one
     * per database. Only when the tool declares emits does a count follow, then a name and file
     * data for each. Each emitted file must land under the context's directory, or an IOException
     * stops the transfer.
     */
    private void receiveResults(BuildManager buildManager, Job job, List<WorkerDatabase> dbs, List<ToolFile> toolFiles, long now)
        throws IOException, FileAccessException
    {

        for (ConfigEntry entry : (List<ConfigEntry>) job.getOutputList())
            syncFile(now, entry.getSetting());

        for(WorkerDatabase db : dbs)
            syncFile(now, db.workerFor(this));

        if(toolFiles != null && !toolFiles.isEmpty())
        {
            int count= receiver.readInt();
            BuildFileSet receivedFiles= new BuildFileSet(String.class, count);
            for(int i=0;i<count;i++)
            {
                String name= receiver.readString();
                // new File(dir, "") names the directory itself and serves as the containment root.
                File outputDir= new File(buildManager.getContext().getDirPath(), "");
                File file= new File(buildManager.getContext().getDirPath(), name);
                if(!isWithin(outputDir, file))
                    throw new IOException("Received file " + name + " lies outside the output directory");
                receivedFiles.add(name);
                receiver.receiveFile(file);
            }
            job.setEmittedFiles(receivedFiles);
        }
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first, and the walk starts at the
     * file's parent. Example: base /out and file /out/a/b.txt check /out/a, then /out, and return
     * true. /out/../x.txt becomes /x.txt and returns false.
     */
    private static boolean isWithin(File base, File file)
        throws IOException
    {
        File root= base.getCanonicalFile();
        for(File f= file.getCanonicalFile().getParentFile(); f != null; f= f.getParentFile())
            if(f.equals(root))
                return true;
        return false;
    }

    /**
     * Walks the inputs and then the existing databases in the order sendRequirements offered them,
     * so index i stays aligned with the reply bytes. A skipped database consumes no byte, and
     * sentFiles is null when there is no listener.
     */
    private void sendFiles(List<WorkerDatabase> dbs, Set<BuildFile> allInputs, byte[] sendResponse,
                           TreeSet<BuildFile> sentFiles)
        throws IOException
    {
        int i= 0;
        for (BuildFile bf : allInputs)
        {
            if(sendResponse[i] == 1)
            {
                sender.sendFile(bf.getFile(), CompressionMode.DONT_COMPRESS);
                if(sentFiles != null)
                    sentFiles.add(bf);
            }
            i++;

        }

        for (WorkerDatabase db : dbs)
        {
            BuildFile bf= db.workerFor(this);
            if(!bf.exists())
                continue;
            if(sendResponse[i] == 1)
            {
                sender.sendFile(bf.getFile(), CompressionMode.DONT_COMPRESS);
                if(sentFiles != null)
                    sentFiles.add(bf);
            }
            i++;

        }
    }

    /**
     * Writes the command count, then each command's settings together with its shipped executable
     * or null.
     */
    private void launchRemote(Job job)
        throws IOException
    {
        sender.writeInt(job.commands.size());
        for(int i=0; i<job.commands.size(); i++)
        {
            ((Command)job.commands.get(i)).writeSettings(sender, sendables[i]);
            Logger2.getInstance().logVerbose("Remote launching " + job.commands.get(i));
        }
    }

    /**
     * Offers the inputs first, then the databases that exist, each as its full path plus
     * getLimit(). Databases missing locally are neither counted nor offered.
     */
    private void sendRequirements(List<WorkerDatabase> dbs, int knownDbCount, Set<BuildFile> allInputs)
        throws IOException
    {
        sender.writeInt(allInputs.size() + knownDbCount);
        for (BuildFile bf : allInputs)
        {
            sender.writeString(bf.getFullPath());
            sender.writeLong(bf.getLimit());
        }

        for (WorkerDatabase db : dbs)
        {
            BuildFile bf= db.workerFor(this);
            if(!bf.exists())
                continue;
            sender.writeString(bf.getFullPath());
            sender.writeLong(bf.getLimit());
        }
    }

    /**
     * Announces every output and every database with its getLimit(), or -1 when the file does not
     * exist, and returns how many databases exist. Example: one output and two databases with only
     * one present write a count of 3 but return 1.
     */
    private int sendOutputsAndDatabases(Job job, List<WorkerDatabase> dbs)
        throws IOException
    {
        sender.writeInt(job.getOutputCount() + dbs.size());
        for (int i=0; i<job.getOutputCount(); i++)
        {
            sender.writeString(job.getOutput(i).getSetting().getFullPath());
            if(job.getOutput(i).getSetting().exists())
            {
                long lastModified= job.getOutput(i).getSetting().getLimit();
                sender.writeLong(lastModified);
            } else
            {
                sender.writeLong(-1L);
            }
        }

        int knownDbCount= 0;
        for (WorkerDatabase db : dbs)
        {
            BuildFile bf= db.workerFor(this);
            sender.writeString(bf.getFullPath());
            if(bf.exists())
            {
                long lastModified= bf.getLimit();
                sender.writeLong(lastModified);
                knownDbCount++;
            } else
                sender.writeLong(-1L);
        }
        return knownDbCount;
    }

    /**
     * Refills sendables for this job. Commands not marked for sending get null, which clears
     * entries from a previous job. A command marked "send" whose executable cannot be found aborts
     * the job.
     */
    private void resolveExecutables(BuildManager buildManager, Job job)
    {
        for(int i=0; i<job.commands.size(); i++)
        {
            Command command= (Command) job.commands.get(i);
            if(command.isForceSend())
            {
                BuildFile bf = buildManager.getContext().findResource(command.getCommand());
                if(bf == null)
                    throw new BuildException("The executable " + command +
                            " is marked as 'send', but does not exist");

                sendables[i]= bf;
            } else
                sendables[i]= null;
        }
    }

    /**
     * Reads one result entry. false means the remote left the file alone, so an existing local
     * copy is only touched; otherwise a size follows, and -1 means the output must be deleted.
     * Content is received into a unique temp file and renamed over the target, after which its
     * timestamp must not be older than the rounded time.
     */
    private void syncFile(long time, BuildFile file)
        throws IOException
    {
        // Round down to whole seconds
        long rounded= time - time % 1000L;
        // With time 12,345,678, rounded is 12,345,000, the value used both for touching and for
        // the age checks.
        if(!receiver.readBoolean())
        {
            if(file.exists())
            {
                file.setTimestamp(rounded);
                // Remembered so flushTouches can set the time again later.
                touchTimes.put(file, rounded);
            }
            return;
        }

        long size= receiver.readLong();
        if(size == -1L)
        {
            file.delete();
            return;
        }

        File target= file.getFile();
        // Example: out.o becomes out.o_7.tmp for the seventh temp file made in this process.
        File temp= new File(target.getPath() + "_" + tempCounter.incrementAndGet() + ".tmp");
        try
        {
            receiver.receiveFile(temp);
        }
        catch (Exception e)
        {
            // A partly received temp file is removed before the error propagates.
            if(temp.exists())
                temp.delete();
            throw e;
        }

        // The old target is deleted first so the rename can take its name.
        if(target.exists() && !target.delete())
            throw new IOException("Failed to write to " + target);

        if(!temp.renameTo(target))
            throw new IOException("Failed rename temp. file to " + target);

        // Cached state is dropped so getTimestamp reads the newly written file.
        file.invalidate();
        long fileDiff= file.getTimestamp() - rounded;
        if(fileDiff < 0L)
            throw new BuildException("Received file - " + file.getName() + " too old by " + fileDiff);

        long inodeDiff= target.lastModified() - rounded;
        if(inodeDiff < 0L)
            throw new BuildException("Received file old! - " + file.getName());
    }

    /**
     * Tries setLastModified on each pending file and removes those that succeed; failures stay for
     * the next call. Returns true only when none are left.
     */
    private boolean flushTouches()
    {
        for(Iterator iter= touchTimes.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry= (Map.Entry) iter.next();
            BuildFile file= (BuildFile) entry.getKey();
            if(file.setLastModified((Long) entry.getValue()))
                iter.remove();
        }

        return touchTimes.isEmpty();
    }

    public final void waitForSync()
    {
        // Polls every millisecond. An interrupt is printed, stays set on the thread and ends the wait.
        while(!flushTouches())
        {
            try
            {
                Thread.sleep(1L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
            System.out.println("Syncing...");
        }
    }

    @Override
    final int getPriority()
    {
        return 6;
    }

    @Override
    public final boolean isLocal()
    {
        return false;
    }

    /**
     * The requested OS matches when it is "*" or equals the host's name ignoring case. The
     * environment must also be one of this slot's tags.
     */
    @Override
    public final boolean matches(Environment requirement)
    {
        String os= requirement.getInstallation().getOs();
        return (os.equals("*") || os.equalsIgnoreCase(worker.getName())) && tags.contains(requirement);
    }

    /**
     * Removes itself from ExpiryChecker, then quietly closes the streams and the channel under
     * this object's monitor before the base close runs.
     */
    @Override
    public final void close()
    {
        synchronized(this)
        {
            ExpiryChecker.getInstance().remove(this);

            IoUtils.closeQuietly(sender);
            IoUtils.closeQuietly(receiver);
            IoUtils.closeQuietly(channel);
            channel= null;
        }
        super.close();
    }

    /**
     * Does nothing without a job. timedOut is set before the receiver is closed, so the failing
     * read in distribute is reported as a timeout.
     */
    public final void run3()
    {
        BuildJob job= this.job;
        if(job != null)
        {
            Logger2.getInstance().warn("Timeout waiting for " + this + ", " + job.getDescription());
            this.timedOut= true;
            IoUtils.closeQuietly(receiver);
        }
    }

    final long getTimeout2()
    {
        return timeout;
    }

    final void setTimeout(long timeout)
    {
        this.timeout= timeout;
    }

    /**
     * Always 10000, whatever setTimeout stored; the configured value is read through getTimeout2.
     */
    public final long getTimeout()
    {
        return 10000L;
    }

    /**
     * The socket this slot talks to its slave through.
     */
    public final SocketChannel getConnection()
    {
        return channel;
    }

    public final long getLastSeen()
    {
        return lastActivity;
    }

    /**
     * Writes a 0 keepalive only while running is set, and any failure hands the slot to
     * WorkerKiller. Holding lock keeps distribute from changing running while the write is in
     * progress.
     */
    public final void expire()
    {
        synchronized (lock)
        {
            if(!running)
                return;

            try
            {
                sender.writeInt(0);
                sender.flush();
                lastActivity= System.currentTimeMillis();
            } catch (Exception e)
            {
                WorkerKiller.getInstance().enqueue(this);
            }
        }
    }

    /**
     * Example: slot 2 on host build7 is named build7/2.
     */
    public final String getName()
    {
        return worker.getHost().getShortName() + "/" + slotId;
    }

}
