/*
 * Serves build jobs to one client over a socket on its own thread. run2 connects, and serve sends
 * a greeting and then loops reading integer message codes until stopped. A job message carries
 * outputs, a working directory, dependencies, commands and options. The worker fetches missing
 * dependencies from the cache or the client, runs the commands, rewrites path prefixes inside
 * outputs, and returns the result code, changed outputs and emitted files. Observers get status
 * strings throughout, and while commands run, expire may write no-op strings on the same writer.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.Command;
import com.alvilia.imogen.ShellMode;
import com.alvilia.imogen.ToolFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.imogen.builder.command.CommandLauncher;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.builder.socket.CompressionMode;
import com.alvilia.imogen.builder.socket.InputSocket;
import com.alvilia.imogen.builder.socket.SocketFileWriter;
import com.alvilia.imogen.discovery.Expirable;
import com.alvilia.imogen.discovery.ExpiryChecker;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.exec.Priority;
import com.alvilia.imogen.exec.ProcessConfig;
import com.alvilia.imogen.slave.management.ObjectNameProvider;
import com.alvilia.imogen.utils.Binary;
import com.alvilia.imogen.utils.CrashReporter;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.utils.Task;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Observable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class SlaveWorker extends Observable implements Expirable, ObjectNameProvider, Task {

    private static final Logger LOG = Logger.getLogger(SlaveWorker.class);

    /**
     * Client address that run2 connects to; toString shows its host address.
     */
    private InetSocketAddress address;

    /**
     * Sent to the client as the last field of the greeting.
     */
    private String slaveDetails;
    private SocketChannel channel;

    /**
     * Launches the commands of this worker.
     */
    private final CommandLauncher launcher;

    /**
     * Index of this worker, sent to the client on connect.
     */
    private final int workerId;

    /**
     * Reader and writer on the channel.
     */
    private InputSocket commandReader;
    /**
     * Written by the worker thread and also by sendNoop, which expire calls only while executing
     * is true under busyLock.
     */
    private SocketFileWriter commandWriter;

    /**
     * For possible graceful interrupt.
     */
    private volatile boolean stopRequested;

    /**
     * Path prefixes replaced when relocating binaries
     */
    private String[] localPaths;

    /**
     * Partial path values that reflect the cygwin version of the above
     */
    private String[] localCygPrefixes;

    /**
     * Client-side slot holds localPaths with backslashes turned into slashes; the local-side slot
     * is the plain local path.
     */
    private String[] localNormalizedPaths;

    /**
     * Reverse of the path mapping above
     */
    private String[] remotePaths;

    /**
     * Reverse of the cygwin prefixes above
     */
    private String[] remoteCygPrefixes;

    /**
     * Same as localNormalizedPaths with slots 2 and 3 swapped.
     */
    private String[] remoteNormalizedPaths;

    /**
     * Root folder that working directories are resolved against
     */
    private String workingRoot;

    final Slave slave;
    private final boolean verbose;

    private Thread workerThread;
    /**
     * Set just before each blocking read for a command.
     */
    private volatile long lastCommandTime;
    /**
     * True only while serve is blocked reading the next message code.
     */
    private volatile boolean waitingForCommand;
    private LineWriter logWriter;
    private PathMapping pathMapping;
    /**
     * Updated only by sendNoop and reported by getLastSeen, so it stays 0 until the first no-op is
     * sent.
     */
    private long lastActivityTime;
    /**
     * Guards changes to executing together with expire's check-and-send.
     */
    private Object busyLock;
    private volatile boolean executing;

    public SlaveWorker(Slave slave, PathMapping pathMapping, int workerId, InetSocketAddress address, String slaveDetails) {
        this.workerId = workerId;
        this.address = address;
        this.slaveDetails = slaveDetails;
        this.slave = slave;
        this.pathMapping = pathMapping;

        verbose = slave.getOptions().isVerbose();
        stopRequested = false;

        workingRoot = pathMapping.getLocalRoot();

        // Each of the six path arrays has four slots; serve fills only slot 2 (client side) and
        // slot 3 (local side).
        localPaths = new String[4];
        localNormalizedPaths = new String[4];
        localCygPrefixes = new String[4];
        remotePaths = new String[4];
        remoteNormalizedPaths = new String[4];
        remoteCygPrefixes = new String[4];

        // Must come after address and workerId are assigned, because toString reads both.
        launcher = new CommandLauncher(toString());

        if (verbose) {
            logWriter = new LoggingLineWriter(this);
        } else {
            logWriter = new SlaveLineWriter(this);
        }

        // Creates the thread without starting it; start() launches it, and the thread runs run2.
        workerThread = new SafeThread(this);
        workerThread.setName("SlaveWorker " + workerId);
        busyLock = new Object();
    }

    /**
     * Stops the worker and closes its connection.
     */
    public final void stop() {
        // Sets stopRequested first so the loops in serve and executeCommands end, then closes the
        // socket side and stops the launcher. Observers are detached before the final Stopped
        // status, so that status reaches no observer and is only logged when verbose.
        notifyStatus("Stopping");

        stopRequested = true;
        releaseResources();
        launcher.stop();

        deleteObservers();

        notifyStatus("Stopped");
    }

    /**
     * Pass a status message to our observers.
     *
     * @param status New status for worker, e.g. Sending/Receiving/etc
     */
    private void notifyStatus(String status) {
        // Observable ignores notifyObservers unless setChanged was called first.
        setChanged();
        notifyObservers(status);

        if (verbose) {
            log(status);
        }
    }

    /**
     * Runs both from run2's finally and from stop, and undoes the ExpiryChecker registration made
     * in run2.
     */
    private void releaseResources() {
        ExpiryChecker.getInstance().remove(this);
        IoUtils.closeQuietly(commandReader);
        IoUtils.closeQuietly(commandWriter);
        IoUtils.closeQuietly(channel);
    }

    public final void log(String message) {
        // Tags the line with the worker thread's id, not the id of the calling thread.
        LOG.info("[" + this + ", " + workerThread.getId() + "] " + message);
    }

    private void logVerbose(String message) {
        if (verbose) {
            log(message);
        }
    }

    private boolean fixUpBinary(ShellMode relocate, CacheEntryStamp entry) throws IOException {
        // ShellMode.None means the output is left untouched and counted as relocated.
        if (relocate == ShellMode.None) {
            return true;
        } else {
            String clientRoot;
            String localRoot;
            // Normal uses the native roots, and any other mode uses the /cygdrive forms. Example:
            // roots C:\src\ and D:\src\ give /cygdrive/c/ and /cygdrive/d/, both 12 characters.
            if (relocate == ShellMode.Normal) {
                clientRoot = localPaths[2];
                localRoot = localPaths[3];
            } else {
                //  cygwin paths in use
                clientRoot = localCygPrefixes[2];
                localRoot = localCygPrefixes[3];
            }

            // Binary.replace gets the output path, then the client root, then the local root. Only
            // a return of 0 counts as success.
            try {
                int result = Binary.replace(entry.getBuildFile().getCanonicalPath(), clientRoot, localRoot);
                if (result == 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (UnsatisfiedLinkError e) {
                // A missing native library becomes an IOException, which relocateAll counts as a
                // failure.
                throw new IOException(e.toString());
            } catch (Throwable e) {
                // Any other throwable is reported to CrashReporter with its original stack trace
                // and turned into false.
                Error error = new Error("Exception thrown whilst fixing up " +
                        entry.getBuildFile().getCanonicalPath() + " '" +
                        clientRoot + "' -> '" +
                        localRoot + "': " + e);
                error.setStackTrace(e.getStackTrace());
                CrashReporter.reportError(error, entry.getBuildFile().getFile());
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * The following method runs in the worker thread.
     */
    @Override
    public final void run2() {
        try {
            //  connect
            notifyStatus("Connecting to " + address);

            channel = SocketChannel.open();
            // Blocking connect with a 5000 ms timeout, after which a writer and a reader with a 64
            // KiB buffer are built on the channel.
            channel.socket().connect(address, 5000);
            if (channel.isConnected()) {
                commandWriter = new SocketFileWriter(channel);
                commandReader = new InputSocket(channel, 120000L, IoUtils.allocateBuffer(65536, true));
            } else {
                throw new IOException("Could not connect to " + address);
            }

            //  serve until either an error or communication from client asking us to disconnect
            ExpiryChecker.getInstance().add(this);

            // Registered with ExpiryChecker right before serving, and releaseResources in the
            // finally block removes it.
            serve();
        } catch (IOException e) {
            LOG.info("Could not connect to " + address + ": " + e);
        } catch (Throwable e) {
            // Also receives runtime exceptions thrown by serve before its own try, such as the
            // BuildException for mismatched root lengths.
            LOG.error(e, e);
        } finally {
            releaseResources();
        }
    }

    private void serve() {
        //  set up the path prefixes used for relocation
        localPaths[2] = withTrailingSeparator(pathMapping.getClientRoot());
        // Example: client root /home/a/src and local root /data/x/src become /home/a/src/ and
        // /data/x/src/, both 12 characters long.
        localPaths[3] = withTrailingSeparator(pathMapping.getLocalRoot());
        // Roots of unequal length abort serve before any greeting is sent.
        if (localPaths[2].length() != localPaths[3].length()) {
            throw new BuildException("File paths length differ (cannot relocate): '" +
                    localPaths[2] + "' != '" + localPaths[3] + "'");
        }
        // Only the client-side path has backslashes turned into forward slashes.
        localNormalizedPaths[2] = localPaths[2].replace('\\', '/');
        localNormalizedPaths[3] = localPaths[3];
        // Each cygwin prefix takes the root's first character in lower case, e.g. C:\src gives
        // /cygdrive/c/.
        localCygPrefixes[2] = "/cygdrive/" + Character.toLowerCase(pathMapping.getClientRoot().charAt(0)) + "/";
        localCygPrefixes[3] = "/cygdrive/" + Character.toLowerCase(pathMapping.getLocalRoot().charAt(0)) + "/";
        // Each remote array is the matching local one with slots 2 and 3 swapped.
        remotePaths[2] = localPaths[3];
        remotePaths[3] = localPaths[2];
        remoteNormalizedPaths[2] = localNormalizedPaths[3];
        remoteNormalizedPaths[3] = localNormalizedPaths[2];
        remoteCygPrefixes[2] = localCygPrefixes[3];
        remoteCygPrefixes[3] = localCygPrefixes[2];

        try {
            //  send worker info to client
            notifyStatus("Connected");
            // Greeting order is code 1, workerId, then slaveDetails, flushed before the first
            // read.
            commandWriter.writeInt(1);
            commandWriter.writeInt(workerId);
            commandWriter.writeString(slaveDetails);
            commandWriter.flush();

            while (!stopRequested) {
                //  read command from client
                notifyStatus("Waiting for command");

                lastCommandTime = System.currentTimeMillis();
                waitingForCommand = true;
                int message;
                try {
                    // Any exception from this read becomes -1, which the switch handles as a
                    // graceful disconnect.
                    message = commandReader.readInt();
                } catch (Exception e) {
                    message = -1;
                    LOG.info("Failed to get message from client: " + e);
                }

                waitingForCommand = false;

                // Code 1 is a job, 0 does nothing, -1 disconnects, and -2 is a rejection followed
                // by a reason string. Any other code throws an IOException that ends serve.
                switch (message) {
                    case 1: {
                        notifyStatus("Receiving command");

                        // Fields arrive in a fixed order: command name, output count and stamps,
                        // working directory, dependency count and stamps, command count and
                        // commands, then a serialized option map.
                        Workspace w = pathMapping.getWorkspace();
                        String command;
                        CacheEntryStamp[] outputs;
                        CacheEntryStamp[] dependencies;
                        int result = 0;
                        int syncedFiles = 0;
                        Command[] commands;
                        int dependenciesLen = 0;

                        //  read job info

                        //  command name
                        command = commandReader.readString();

                        //  output files
                        outputs = new CacheEntryStamp[commandReader.readInt()];
                        logVerbose(outputs.length + " outputs");
                        for (int i = 0; i < outputs.length; i++) {
                            outputs[i] = new CacheEntryStamp(w, commandReader);
                            logVerbose("Output: " + outputs[i]);
                        }

                        //  working directory
                        String workingDir = commandReader.readString();
                        logVerbose("Working directory: " + workingDir);

                        // isWithin canonicalizes, so a working directory climbing out is refused.
                        // Example: workingRoot /w with ../etc resolves to /etc, which is neither
                        // /w nor under /w/. The IOException leaves the switch and ends serve.
                        if (!isWithin(workingRoot, workingDir) || !isWithin(w.getDirPath(), workingDir)) {
                            throw new IOException("Working directory outside workspace: " + workingDir);
                        }

                        //  prepend working root
                        String absoluteFolder = FileUtil.normalize(workingRoot + File.separator + workingDir) + "/";

                        // The directory is created under the workspace path, while absoluteFolder
                        // is built from workingRoot.
                        FileUtil.ensureDirectory(w.getDirPath() + File.separator + workingDir);

                        //  input files
                        dependencies = new CacheEntryStamp[commandReader.readInt()];
                        logVerbose(dependencies.length + " dependencies");
                        for (int i = 0; i < dependencies.length; i++) {
                            dependencies[i] = new CacheEntryStamp(w, commandReader);
                            logVerbose("Dependency: " + dependencies[i]);
                            // Ends equal to dependencies.length and is reported to
                            // recordFileFetch.
                            dependenciesLen++;
                        }

                        //  command(s)
                        commands = new Command[commandReader.readInt()];
                        logVerbose(commands.length + " commands");
                        for (int i = 0; i < commands.length; i++) {
                            commands[i] = new Command(commandReader);
                            logVerbose("Command: " + commands[i]);
                        }

                        //  options
                        StringMap options = StringMap.deserialize(commandReader.readString());
                        String environment = (String) options.get("environment");
                        ShellMode relocate = ShellMode.valueOf((String) options.get("relocate"));
                        //  only parsed, the value is not used
                        ShellMode.valueOf(options.getString("prelocate", "None"));
                        long timeoutValue = Long.parseLong((String) options.get("timeout"));
                        boolean msErrors = ((String) options.get("msErrors")).equals("true");
                        // reportLaunch treats a missing value as false and interruptible defaults
                        // to true, while relocate, timeout and msErrors are parsed with no
                        // fallback.
                        String reportLaunchVal = (String) options.get("reportLaunch");
                        boolean reportLaunch = (reportLaunchVal != null && reportLaunchVal.equals("true"));
                        boolean interruptible = options.getBoolean("interruptible", true);

                        // A non-interruptible job adds itself to the slave's active sessions, and
                        // the finally block below takes it off again even when the job throws.
                        if (!interruptible) {
                            slave.getActiveSessions().incrementAndGet();
                            LOG.warn("Non-interruptible job started");
                        }
                        if (!slave.noActiveSessions()) {
                            LOG.warn("Slave non-interruptible... (" + slave.getActiveSessions() + ")");
                        }

                        // "emits" are files to be created by the build
                        List emits = ToolFile.parse((String) options.get("emits"));

                        try {
                            //  get missing files
                            syncedFiles += syncFiles(w, syncedFiles, dependencies);

                            // syncFiles counts on from the 0 passed in, so syncedFiles ends up as
                            // the number of dependencies found in neither place.
                            notifyStatus(command);

                            // Can throw Not idle, which ends serve through the IOException
                            // handler.
                            waitForIdle();

                            //  execute commands
                            result = executeCommands(w, workingDir, absoluteFolder, commands, timeoutValue,
                                    msErrors, reportLaunch, environment);

                            //  fix up binaries
                            if (result == 0) {
                                // Relocation runs only after success, and any relocation failure
                                // turns the result into 1.
                                result = relocateAll(outputs, relocate);
                            }

                            log("Job Result: " + result);

                            // Strings written earlier in the job, such as no-op pings or Build
                            // cancelled, come before this null, which is followed by the integer
                            // result.
                            commandWriter.writeString(null);

                            commandWriter.writeInt(result);

                            // Observers are notified with no argument only when the slave has a
                            // monitor.
                            if (slave.getMonitor() != null) {
                                setChanged();
                                notifyObservers();
                            }

                            //  return files or tell client nothing changed
                            if (result == 0) {
                                // Only for result 0: one boolean per output, then emitted files
                                // when emit patterns were given. A nonzero result sends neither.
                                sendChangedFiles(outputs);

                                if (!emits.isEmpty()) {
                                    sendEmittedFiles(emits, w, workingDir);
                                }
                            }

                            commandWriter.flush();
                            slave.recordFileFetch(dependenciesLen, syncedFiles);

                            // 666 stops this worker and disables the whole slave. The break leaves
                            // the switch, and the loop then exits because stopRequested is set.
                            if (result == 666) {
                                stopRequested = true;
                                slave.disableWithReason("executeCommands() returned ReturnCodes.INTERNAL_ERROR");
                                break;
                            }
                        } finally {
                            if (!interruptible) {
                                slave.getActiveSessions().decrementAndGet();
                            }
                        }
                        break;
                    }

                    case 0:
                        break;

                    // Besides a real disconnect request, this also handles the -1 produced by a
                    // failed read.
                    case -1:
                        //	graceful shutdown
                        logVerbose("Told to disconnect");
                        stopRequested = true;
                        break;

                    case -2:
                        // A rejection carries a reason string that must be read before stopping.
                        String reason = commandReader.readString();
                        log("Rejected by client: " + reason);
                        stopRequested = true;
                        break;

                    default:
                        //	unexpected command
                        throw new IOException("Bad server command: " + message);
                }
            }
        } catch (IOException e) {
            log("Disconnected: " + e.toString());
        } catch (Throwable t) {
            // Any non-IO throwable, including BuildException, disables the whole slave, not just
            // this worker.
            LOG.error("Internal error:", t);
            slave.disableWithReason(t.toString());
        } finally {
            // Runs on every exit from serve, so no launched command outlives the connection loop.
            launcher.stop();
            notifyStatus("Idle");
        }
    }

    private void waitForIdle() throws IOException {
        // Waiting applies only on Windows with the waitIdle option enabled.
        if (!Platform.isWin32() || !slave.getOptions().isWaitIdle()) {
            return;
        }
        if (slave.isIdle()) {
            return;
        }

        LOG.info("Waiting for idleness...");

        // With n = 20 the loop sleeps at most 20 one-second periods: the check that finds n at 0
        // throws Not idle. Interrupts are printed and ignored.
        int n = 20;
        do {
            if (n-- <= 0) {
                throw new IOException("Not idle");
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (!slave.isIdle());
    }

    private static boolean isWithin(String base, String relative) throws IOException {
        String root = new File(base).getCanonicalPath();
        String target = new File(base + File.separator + relative).getCanonicalPath();
        // Comparing against root plus a separator keeps a sibling such as /w2 from counting as
        // inside /w.
        return target.equals(root) || target.startsWith(withTrailingSeparator(root));
    }

    private static String withTrailingSeparator(String dir) {
        if (dir.endsWith(File.separator)) {
            return dir;
        } else {
            return dir + File.separator;
        }
    }

    private int relocateAll(CacheEntryStamp[] outputs, ShellMode relocate) {
        int result = 0;
        // Every output is tried even after a failure, and any failure makes the overall result 1.
        for (CacheEntryStamp entry : outputs) {
            // Invalidated first so exists reflects what the commands produced, not an earlier
            // cached state.
            entry.getBuildFile().invalidate();
            if (entry.getBuildFile().exists()) {
                try {
                    if (!fixUpBinary(relocate, entry)) {
                        LOG.warn("Failed to relocate " + entry);
                        result = 1;
                    }
                } catch (IOException e) {
                    LOG.info("Failed to relocate " + entry, e);
                    result = 1;
                }
            }
        }
        return result;
    }

    private void sendChangedFiles(CacheEntryStamp[] outputs) {
        logVerbose("Sending changed files...");
        for (CacheEntryStamp entry : outputs) {
            // Each output sends a boolean; when it is true, the timestamp follows and then the
            // uncompressed file.
            boolean required = !entry.isUpToDate();
            commandWriter.writeBoolean(required);
            if (required) {
                //  write (by value) the new file

                if (verbose) {
                    notifyStatus("Sending " + entry.getBuildFile().getFullPath());
                }

                // A BuildException here escapes to serve's Throwable handler and disables the
                // slave.
                if (!entry.getBuildFile().exists()) {
                    throw new BuildException("File was deleted by tool?!");
                }

                commandWriter.writeLong(entry.getBuildFile().getTimestamp());
                commandWriter.sendFile(entry.getBuildFile().getFile(), CompressionMode.DONT_COMPRESS);
            } else if (verbose) {
                notifyStatus("Skipping " + entry.getBuildFile().getFullPath());
            }
        }
    }

    private void sendEmittedFiles(List emits, Workspace w, String workingDir) {
        logVerbose("Sending emitted files...");
        BuildFileSet matches = ToolFile.collectFiles(w, workingDir, emits);
        // Sends the match count, then each relative name followed by the file resolved against the
        // workspace directory.
        commandWriter.writeInt(matches.size());
        for (String relName : (Iterable<String>) matches) {
            if (verbose) {
                notifyStatus("Sending " + relName);
            }
            commandWriter.writeString(relName);
            commandWriter.sendFile(new File(w.getDirPath(), relName), CompressionMode.DONT_COMPRESS);
        }
    }

    private int executeCommands(Workspace w, String workingDir, String absFolder, Command[] commands, long timeout, boolean msErrors, boolean reportLaunch, String environment) {
        // executing is changed under busyLock so expire's check and its no-op write cannot
        // interleave with the change.
        synchronized (busyLock) {
            executing = true;
        }
        try {
            //	keep running while commands succeed
            int result = 0;
            // Example: worker 2 of 4 prepends IMOGEN_WORKER_ID=2 and IMOGEN_NUM_WORKERS=4, each
            // followed by a newline, before the client's environment text.
            environment = "IMOGEN_WORKER_ID=" + workerId + "\n" +
                    "IMOGEN_NUM_WORKERS=" + slave.getNumWorkers() + "\n" +
                    environment;

            com.alvilia.imogen.exec.Workspace execWorkspace;
            try {
                execWorkspace = new com.alvilia.imogen.exec.Workspace(w, workingDir, absFolder, environment);
            } catch (LocatedException ex) {
                logWriter.writeLine(ex.getMessage());
                // 3001 is returned without running any command when the execution workspace cannot
                // be built, and the message goes to the log writer.
                return 3001;
            }
            // Stops at the first failing command and when stop is requested. A command marked
            // ignore-fail has its code logged but never stored in result.
            for (int i = 0; i < commands.length && result == 0 && !stopRequested; i++) {
                //	current command
                Command command = commands[i];
                log("(cd " + workingDir + ") " + command);

                int launchResult = launcher.launch(execWorkspace, command, msErrors, timeout, logWriter, Priority.Inherit, reportLaunch);

                //	exit early if necessary
                if (!command.isIgnoreFail()) {
                    result = launchResult;
                }
                logVerbose("Command Result: " + launchResult);
            }
            //	0xC0000142: the process failed to initialise
            if (result == 0xC0000142 && Platform.isWin32() && !rebootDetected()) {
                // Only when rebootDetected returns false is the slave disabled and a RestartTask
                // scheduled with a delay argument of 1000.
                slave.disableWithReason("Windows reboot detected");
                RestartTask restartTask = new RestartTask(this);
                TimeoutScheduler.getInstance().schedule(restartTask, 1000);
            }
            // Cancellation overrides any result with 1001 and writes Build cancelled to the client
            // before serve writes the result.
            if (stopRequested) {
                commandWriter.writeString("Build cancelled");
                result = 1001;
            }
            return result;
        } finally {
            synchronized (busyLock) {
                executing = false;
            }
        }
    }

    static boolean rebootDetected() {
        ProcessConfig config = new ProcessConfig();
        config.setCommand(new String[]{"Null.exe"});
        config.setDirectory(new File(Platform.getPlatformInfo().getBaseDir() + "\\bin"));

        try {
            // True only when Null.exe in the base directory's bin folder exits with 0; failing to
            // start or wait gives false.
            return config.start().waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private int syncFiles(Workspace w, int syncedFiles, CacheEntryStamp[] dependencies) throws IOException {
        // Locked on the workspace so concurrent syncFiles calls on it cannot interleave checks and
        // receives. Phase one sends one byte per dependency in order; phase two receives files in
        // that same order.
        synchronized (w) {
            //  step 1: check what the client is missing, in one sweep
            //  first write to client a list of those we DO NOT require

            byte[] missing = new byte[dependencies.length];
            for (int i = 0; i < dependencies.length; i++) {
                if (slave.getStateMachine().isClosed()) {
                    throw new IOException("Slave closed");
                }

                // 0 means the file is up to date. Otherwise the cache is asked to write its copy
                // into the workspace, and the file is re-checked after invalidate.
                if (dependencies[i].isUpToDate()) {
                    missing[i] = (byte) 0;
                } else if (!slave.getCache().evictFor(w.getDirPath(), dependencies[i])) {
                    //  if not in cache, note that fact
                    missing[i] = (byte) 1;
                    logVerbose("Require: " + dependencies[i].getBuildFile().getFullPath());
                    // Only cache misses are counted. A cache hit that still does not match is
                    // marked 1 but not counted.
                    syncedFiles++;
                } else {
                    dependencies[i].getBuildFile().invalidate();
                    if (!dependencies[i].isUpToDate()) {
                        missing[i] = (byte) 1;
                    } else {
                        missing[i] = (byte) 0;
                    }
                }
            }

            commandWriter.writeBytes(missing);
            commandWriter.flush();

            //  receive any missing files
            for (CacheEntryStamp entry : dependencies) {
                // Re-checks isUpToDate instead of reading missing, so the choice matches the sent
                // bytes only while the files stay unchanged, which the workspace lock helps keep.
                if (!entry.isUpToDate()) {
                    //  file is either not in cache, or not in expected state
                    log("Receiving " + entry.getBuildFile().getFile());
                    // Invalidated after receiving so later checks, such as the job's own, see the
                    // new file.
                    commandReader.receiveFile(entry.getBuildFile().getFile());
                    //  flush out any cached info about associated filestamp
                    entry.getBuildFile().invalidate();
                } else if (verbose) {
                    notifyStatus("Skipping " + entry.getBuildFile().getFullPath());
                }
            }
        }
        return syncedFiles;
    }

    /**
     * run2 runs on this thread, and awaitTermination joins it.
     */
    public final void start() {
        workerThread.start();
    }

    /**
     * Static accessor for stopRequested.
     */
    static boolean isStopRequested(SlaveWorker worker) {
        return worker.stopRequested;
    }

    @Override
    public String toString() {
        return "SlaveWorker[" + address.getAddress().getHostAddress() + "/" + workerId + "]";
    }

    /**
     * Every worker returns the same object name.
     */
    public ObjectName getObjectName() throws MalformedObjectNameException {
        return new ObjectName("Imogen Slave:id=worker");
    }

    /**
     * An interrupt is printed and ends the wait early.
     */
    public final void awaitTermination() {
        try {
            workerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed 10000 returned for the Expirable contract.
     */
    public final long getTimeout() {
        return 10000;
    }

    public final long getLastSeen() {
        return lastActivityTime;
    }

    public final void expire() {
        // time to do a ping
        synchronized (busyLock) {
            // Pings only while commands are running, and a failed write stops the worker while
            // busyLock is still held.
            if (executing) {
                try {
                    sendNoop("<<no-op>>");
                } catch (IOException e) {
                    stop();
                }
            }
        }
    }

    final void sendNoop(String message) throws IOException {
        commandWriter.writeString(message);
        commandWriter.flush();
        // Sets the time that getLastSeen reports.
        lastActivityTime = System.currentTimeMillis();
    }

}
