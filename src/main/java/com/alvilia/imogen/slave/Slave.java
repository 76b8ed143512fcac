/*
 * Runs a single build slave per JVM: create() constructs the one instance, and start() prepares
 * the workspace, cache, optional drive mapping and coordinator link, then blocks in a polling loop
 * until close() ends it. The constructor stores the instance in a static field and, when remote
 * admin is on, exposes it over JMX through the SlaveMBean interface. Shared state such as the
 * coordinator link, the current connection and the error status is read by the status and MBean
 * getters, while atomic counters collect job and cache statistics from worker threads. Shutdown is
 * a handshake: close() sets the shutting-down flag, interrupts the main thread and waits on a
 * semaphore that start() releases in its finally block after freeing listeners, JMX and the tray
 * icon.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.TargetTypeSet;
import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.socket.Multicast;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.discovery.MulticastReceiver;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.slave.management.JmxServer;
import com.alvilia.imogen.slave.management.ObjectNameProvider;
import com.alvilia.imogen.slave.management.RemoteAdminOptions;
import com.alvilia.imogen.slave.net.CoordinatorConnection;
import com.alvilia.imogen.slave.net.DatagramCommandListener;
import com.alvilia.imogen.slave.net.LocalListener;
import com.alvilia.imogen.slave.net.PingListener;
import com.alvilia.imogen.slave.tray.TrayIcon;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.utils.SystemInfo;
import com.alvilia.imogen.utils.TempFileCleaner;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

public class Slave extends Observable implements SlaveMBean, ObjectNameProvider {
    /**
     * The single live slave. The constructor sets it before anything else, and close() clears it,
     * as does create() when construction fails; it is volatile so other threads see the change.
     */
    private static volatile Slave instance = null;
    static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(com.alvilia.imogen.slave.Slave.class);
    private SlaveStateMachine state;
    private CoordinatorConnection coordinatorLink;
    private FileCache cache;
    /**
     * Starts with zero permits. start() releases one when it finishes and close() blocks acquiring
     * it, so close() returns only after the main loop and its cleanup are done.
     */
    private final Semaphore shutdownSignal;
    /**
     * Raw list of MulticastReceiver listeners, filled by runMainLoop and emptied by
     * releaseResources.
     */
    private List connectors;
    private LocalListener broadcaster;
    private JmxServer remoteAdmin;
    private String macAddress;
    private final SystemInfo platform;
    Options options;
    /**
     * Polled on each pass of runMainLoop; volatile because close() sets it from another thread.
     */
    private volatile boolean shuttingDown;
    private final long startTime;
    private volatile TrayIcon trayMonitor;
    private final Settings2 notifier = new Settings2();
    /**
     * Non-null means the slave was disabled for this reason; getStatus then reports it as disabled
     * rather than paused.
     */
    private String errorStatus;
    private TargetTypeSet team;
    /**
     * Host of the current session; isConnected and getCurrentStatus both test it for null.
     */
    private HostName connection;
    private int coordinatorPort;
    /**
     * Pending coordinator retry, kept so close() can cancel it.
     */
    protected Task peerRetryTask;
    private ConfigurationChecker centralConfig;
    /**
     * Counters updated from several threads without locking and read by the MBean getters.
     */
    private AtomicInteger activeSessions = new AtomicInteger();
    private AtomicInteger numFiles = new AtomicInteger();
    private AtomicInteger numJobs = new AtomicInteger();
    private AtomicInteger numConnections = new AtomicInteger();
    private AtomicInteger cacheFetches = new AtomicInteger();
    private AtomicInteger cacheHits = new AtomicInteger();
    private Thread mainThread;

    public static boolean isInstanceCreated() {
        if (instance != null) return true; else return false;
    }

    /**
     * Stops JMX, ignoring its IOException so the rest still runs, then shuts down every listener
     * and clears the list. It also drops the broadcaster and tray icon, and nulling them lets a
     * repeat call skip them.
     */
    private void releaseResources() {
        JmxServer jmx;
        if ((jmx = remoteAdmin) != null)
            try {
                jmx.stop();
            } catch (IOException e) {
            }
        for (MulticastReceiver receiver : (List<MulticastReceiver>) connectors) {
            receiver.shutdown();
        }
        connectors.clear();
        if (broadcaster != null) {
            broadcaster.shutdown();
            broadcaster = null;
        }
        if (trayMonitor != null) {
            trayMonitor.dispose();
            trayMonitor = null;
        }
    }

    /**
     * Called for each finished job. Hits are fetches minus misses, so 10 fetches with 3 misses add
     * 1 job, 10 files, 10 fetches and 7 hits. A linked coordinator is told the job is done, and
     * observers are notified only after the counters change.
     */
    public final void recordFileFetch(int fetches, int misses) {
        if (coordinatorLink != null) coordinatorLink.sendJobDone();
        numJobs.incrementAndGet();
        cacheFetches.addAndGet(fetches);
        cacheHits.addAndGet(fetches - misses);
        numFiles.addAndGet(fetches);
        setChanged();
        notifyObservers();
    }

    public final FileCache getCache() {
        return cache;
    }

    public int getCacheFetches() {
        return cacheFetches.get();
    }

    public int getCacheHits() {
        return cacheHits.get();
    }

    public String getCurrentStatus() {
        // A live session takes priority over the state machine's name in the reported status.
        if (connection != null) return new StringBuilder("Connected to ").append(connection.getShortName()).toString();
        return state.getStateName();
    }

    public long getFreeDiskSpace() {
        // -1 signals that no native library is available to measure disk space.
        if (platform == null) return -1L;
        return platform.getFreeDiskSpace(options.getLocalWorkspace());
    }

    public long getFreeDiskSpaceMB() {
        if (platform == null) return -1L;
        // Converts bytes to whole megabytes by integer division by 2^20, so 5,368,709,120 bytes
        // gives 5120 MB.
        return platform.getFreeDiskSpace(options.getLocalWorkspace()) / 1048576L;
    }

    public final HostName getConnection() {
        return connection;
    }

    public long getIdleTime() {
        if (platform == null) return -1L;
        return platform.getIdleTime();
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getNumFiles() {
        return numFiles.get();
    }

    public int getNumJobs() {
        return numJobs.get();
    }

    public int getNumConnections() {
        return numConnections.get();
    }

    public ObjectName getObjectName() throws MalformedObjectNameException {
        return new ObjectName("Imogen Slave:id=slave");
    }

    public final Options getOptions() {
        return options;
    }

    public String getOs() {
        return com.alvilia.imogen.utils.Platform.getPlatformName();
    }

    public long getStartTime() {
        return startTime;
    }

    public final TrayIcon getMonitor() {
        return trayMonitor;
    }

    public long getUptime() {
        return System.currentTimeMillis() - startTime;
    }

    public final Settings2 getNotifier() {
        return notifier;
    }

    /**
     * A null reason only clears the error. Otherwise, and only when the slave is not already
     * paused, the reason is logged, stored and the state machine disabled. The first reason
     * recorded while running is therefore kept, and later ones are dropped.
     */
    final void disableWithReason(String reason) {
        if (reason == null) errorStatus = null; else
        if (!state.isPaused()) {
            com.alvilia.imogen.slave.Slave.logger.fatal(reason);
            errorStatus = reason;
            state.onDisable();
        }
    }

    public final boolean hasFreeDisk() {
        // Without the native library the check cannot be made, so free disk is assumed. Otherwise
        // free space must be strictly above the configured minimum.
        if (platform == null) return true;
        if (getFreeDiskSpaceMB() > options.getMinimumFreeDiskSpaceMB()) return true; else return false;
    }

    public final boolean isIdle() {
        long idleTime;
        // An unknown idle time (-1) counts as idle; otherwise the idle time must exceed 1000.
        if ((idleTime = getIdleTime()) == -1L) return true; else if (idleTime > 1000L) return true; else return false;
    }

    public final boolean isPaused() {
        return state.isPaused();
    }

    public final boolean isSleeping() {
        return state.isAsleep();
    }

    public void receive(SlaveMessage message) {
        if (trayMonitor != null) {
            trayMonitor.showMessage(message);
        }
    }

    public void reset() {
        state.onRestart();
    }

    public void restart() {
        state.onRestart();
    }

    /**
     * Runs startup on a new non-daemon thread named main, so the JVM stays alive while the slave
     * runs.
     */
    public final void startMainThread() {
        Thread thread;
        (thread = new com.alvilia.imogen.slave.SlaveStartThread(this)).setName("main");
        thread.setDaemon(false);
        thread.start();
    }

    /**
     * Performs startup in order, then blocks in runMainLoop until close() sets shuttingDown.
     * Problems that only disable the slave (no native library, no cache, drive mapping, low disk)
     * are recorded through disableWithReason rather than thrown. The finally block always releases
     * resources and the shutdown permit, even after the early return when the cache fails.
     */
    public void start() {
        com.alvilia.imogen.slave.Slave.logger.info(new StringBuilder("--- Imogen Slave ").append(BuildInfo.VERSION).append(" ").append("(c) Example Studio 2004-8").append(" ---").toString());
        macAddress = com.alvilia.imogen.discovery.Network.resolveHostName(com.alvilia.imogen.discovery.Network.getLocalAddress());
        com.alvilia.imogen.slave.Slave.logger.info(new StringBuilder("Network adaptor: ").append(com.alvilia.imogen.discovery.Network.getLocalAddress()).toString());
        com.alvilia.imogen.slave.Slave.logger.info(new StringBuilder("MAC Address: ").append(macAddress != null ? macAddress : "Unknown").toString());
        // Remembered so close() can interrupt this thread out of the main loop's sleep.
        mainThread = Thread.currentThread();
        java.util.logging.Logger.getLogger("javax.management.mbeanserver").setLevel(options.isVerbose() ? java.util.logging.Level.FINEST : java.util.logging.Level.INFO);
        java.util.logging.Logger.getLogger("javax.management.notification").setLevel(options.isVerbose() ? java.util.logging.Level.FINEST : java.util.logging.Level.INFO);
        if (GlobalOptions.getInstance().isDeleteTemps()) TempFileCleaner.cleanTempFiles();
        // Startup continues after this, so the slave's status can report the error.
        if (Platform.getNativeLibrary() == null) disableWithReason("Native library not found.");
        try {
            FileUtil.ensureDirectory(options.getLocalWorkspace());
            FileUtil.createDirectory(options.getLocalWorkspace());
            if (GlobalOptions.getInstance().getCentralConfiguration() != null) centralConfig = new ConfigurationChecker(this);
            if (remoteAdmin != null) try {
                remoteAdmin.start();
            } catch (Throwable e) {
                com.alvilia.imogen.slave.Slave.logger.info("Remote administration failed to initialise: ", e);
            }
            if (options.isMonitor()) {
                com.alvilia.imogen.slave.Slave.logger.error("Adding system tray monitor");
                trayMonitor = TrayIcon.create(this);
            }
            // Converts megabytes to bytes by shifting left 20 bits, so 512 MB becomes 536,870,912
            // bytes.
            long cacheBytes = options.getLocalCacheMB() << 20;
            try {
                cache = new FileCache(new File(options.getLocalCache()), cacheBytes, this);
            } catch (java.io.IOException e) {
                // Startup stops here when the cache cannot be built; the finally block still runs
                // and signals any thread waiting in close().
                disableWithReason(new StringBuilder("The cache could not be created: ").append(e).toString());
                return;
            }
            // On Windows, map the configured drive letter onto the local workspace with subst
            if (com.alvilia.imogen.utils.Platform.isWin32()) try {
                String drive = new StringBuilder(String.valueOf(options.getMapDrive())).append(":").toString();
                String subst;
                try {
                    if (false) {
                        throw (LocatedException) null;
                    }
                    subst = com.alvilia.imogen.exec.Environment.expand("%(SystemRoot)\\system32\\subst.exe");
                } catch (LocatedException ex) {
                    throw new java.io.IOException(new StringBuilder("Failed to map ").append(drive).append(", ").append(ex).toString());
                }
                // If the drive letter is already in use, it is first unmapped with subst /D so the
                // new mapping can be made. A non-zero exit from either subst call becomes an
                // IOException, and the catch below turns that into a disabled slave.
                if (new File(new StringBuilder(String.valueOf(drive)).append("\\").toString()).exists())
                    if (IoUtils.runProcess(java.lang.System.out, subst, drive, "/D") != 0) throw new java.io.IOException(new StringBuilder("Failed to unmap ").append(drive).toString());
                String localWorkspace;
                FileUtil.ensureDirectory(localWorkspace = options.getLocalWorkspace());
                if (IoUtils.runProcess(java.lang.System.out, subst, drive, localWorkspace) != 0) throw new java.io.IOException(new StringBuilder("Failed to map ").append(drive).toString());
            } catch (java.io.IOException e) {
                disableWithReason(e.getMessage());
            }
            // Low disk disables the slave but does not stop startup; the message gives both the
            // required and the available figures in MB.
            if (!hasFreeDisk()) {
                disableWithReason(new StringBuilder("Insufficient disk space:\nRequire ").append(options.getMinimumFreeDiskSpaceMB()).append("MB, have ").append(getFreeDiskSpaceMB()).append("MB").toString());
            }
            if (GlobalOptions.getInstance().isLocal()) com.alvilia.imogen.slave.Slave.logger.warn("Warning: 'Local' set, will not accept requests from remote clients");
            // Skipped when the slave has already been disabled, so a disabled slave does not open
            // the coordinator link.
            if (options.getCoordinator() != null && errorStatus == null) {
                SocketChannel channel = null;
                SocketChannel statusChannel = null;
                try {
                    InetAddress coordinatorAddress;
                    // The job channel uses port 8116 through connectChannel, and the status
                    // channel uses port 8117. Both connect in blocking mode and switch to
                    // non-blocking only once connected, before CoordinatorConnection takes them.
                    if (!(channel = connectChannel(coordinatorAddress = InetAddress.getByName(options.getCoordinator()))).isConnected()) throw new java.io.IOException("Coordinator not connected");
                    channel.configureBlocking(false);
                    (statusChannel = java.nio.channels.SocketChannel.open()).socket().setSoTimeout(5000);
                    statusChannel.connect(new InetSocketAddress(coordinatorAddress, 8117));
                    if (!statusChannel.isConnected()) throw new java.io.IOException("Coordinator status not connected");
                    statusChannel.configureBlocking(false);
                    coordinatorLink = new CoordinatorConnection(this, channel, statusChannel);
                } catch (java.io.IOException e) {
                    // Either channel may be null or half open here, so both are closed. The slave
                    // then runs without a coordinator until the retry task, fired after 30000 ms,
                    // tries again.
                    IoUtils.closeQuietly(channel);
                    IoUtils.closeQuietly(statusChannel);
                    com.alvilia.imogen.slave.Slave.logger.warn(new StringBuilder("Falling back to peer-to-peer mode (").append(e.toString()).append("), will retry in ").append(30000L).append("ms").toString());
                    com.alvilia.imogen.builder.TimeoutScheduler.getInstance().schedule(peerRetryTask = new CoordinatorRetryTask(this), 30000L);
                }
            }
            // The state machine is started only once setup has finished, just before this thread
            // blocks in the loop.
            state.onStart();
            runMainLoop();
        } catch (java.io.IOException e) {
            com.alvilia.imogen.slave.Slave.logger.error(e, e);
        } finally {
            releaseResources();
            if (coordinatorLink != null) coordinatorLink.close();
            // Only one permit is released, so only one thread blocked in close() will wake.
            if (shutdownSignal.getQueueLength() > 1) com.alvilia.imogen.slave.Slave.logger.warn("Multiple threads waiting for main loop!!! Some may not be signalled!");
            shutdownSignal.release(1);
        }
        com.alvilia.imogen.slave.Slave.logger.info("--- Slave stopped ---\n\n");
    }

    /**
     * Free physical memory in whole MB, or -1 when no native library is loaded.
     */
    final int getFreeMemoryMB() {
        if (platform == null) return -1;
        return (int) (platform.getMemoryStatus2().freePhysicalMemory / 1048576L);
    }

    /**
     * A minimum of zero or less turns the check off, and unknown memory passes. Otherwise free
     * memory must be strictly greater, so a 512 MB minimum with exactly 512 MB free fails.
     */
    final boolean hasEnoughMemory() {
        if (options.getMinimumFreeMemoryMB() <= 0) return true;
        int freeMemoryMB;
        if ((freeMemoryMB = getFreeMemoryMB()) == -1) return true;
        if (options.getMinimumFreeMemoryMB() < freeMemoryMB) return true;
        return false;
    }

    /**
     * A remote build gives way to the local user's build unless this slave is dedicated (not used
     * for interactive work).
     */
    final boolean canInterruptBuild() {
        return !options.isDedicated();
    }

    /**
     * A maximum of zero or less turns the check off; above that, only load strictly over the limit
     * counts as overloaded.
     */
    final boolean isOverloaded() {
        if (options.getMaxLoadPercent() <= 0) return false;
        if (getLoadPercent() > options.getMaxLoadPercent()) return true;
        return false;
    }

    final int getLoadPercent() {
        if (platform == null) return 0;
        // Scales the CPU load fraction to a percent and truncates it, so 0.756 gives 75.
        return (int) (platform.getCpuLoad() * 100.0F);
    }

    /**
     * Opens a channel to port 8116 at the address; the caller checks isConnected on the result.
     */
    private static java.nio.channels.SocketChannel connectChannel(InetAddress address) throws java.io.IOException {
        SocketChannel channel;
        (channel = java.nio.channels.SocketChannel.open()).socket().setSoTimeout(5000);
        channel.connect(new InetSocketAddress(address, 8116));
        return channel;
    }

    private void runMainLoop() throws java.io.IOException {
        InetAddress[] addresses;
        // Adds one command listener per broadcast address and one ping listener per monitor
        // address, all kept in connectors so releaseResources can shut them down.
        int length = (addresses = Multicast.getBroadcastAddresses()).length;
        for (int i = 0; i < length; i++) {
            InetAddress address = addresses[i];
            connectors.add(new DatagramCommandListener(this, address));
        }
        InetAddress[] monitorAddresses;
        int length1 = (monitorAddresses = Multicast.getMonitorAddresses()).length;
        for (int i = 0; i < length1; i++) {
            InetAddress address = monitorAddresses[i];
            connectors.add(new PingListener(this, address));
        }
        broadcaster = new LocalListener(this);
        broadcaster.start();
        logger.info(new StringBuilder("Ready for jobs from ").append(team).append(" teams, ").append(options.getNumWorkers()).append(" workers available").toString());
        // Wakes every 5000 ms, or at once when close() interrupts the thread, and then tests the
        // flag again.
        while (!shuttingDown) {
            try {
                Thread.sleep(5000L);
            } catch (java.lang.InterruptedException e) {
                com.alvilia.imogen.slave.Slave.logger.info("Slave: interrupted");
            }
            // If the bound local address no longer matches the one the network now reports, the
            // state machine is restarted. Network is reset only after the log line has read both
            // addresses.
            if (!com.alvilia.imogen.discovery.Network.getLocalAddress().equals(com.alvilia.imogen.discovery.Network.findGlobalAddress())) {
                com.alvilia.imogen.slave.Slave.logger.info(new StringBuilder("Network configuration has changed: Was bound to ").append(com.alvilia.imogen.discovery.Network.getLocalAddress()).append(", now using ").append(com.alvilia.imogen.discovery.Network.findGlobalAddress()).toString());
                restart();
                com.alvilia.imogen.discovery.Network.reset();
            }
        }
        com.alvilia.imogen.slave.Slave.logger.info("Message loop ended");
    }

    public void stop() {
        state.onClose();
    }

    public static final Slave getInstance() {
        // Throws rather than returning null; isInstanceCreated tests for an instance without
        // failing.
        if (instance == null) throw new BuildException("No slave created");
        return instance;
    }

    /**
     * Returns the instance that the constructor stored. If the constructor throws after storing
     * itself, the finally block clears the static field again, so a later create() is not refused
     * as a second instance.
     */
    public static Slave create(Options options) throws java.io.IOException, javax.management.InstanceAlreadyExistsException, javax.management.MBeanRegistrationException, javax.management.MalformedObjectNameException, javax.management.NotCompliantMBeanException {
        if (logger.isDebugEnabled()) logger.debug("** Creating Slave Instance **");
        Slave previous = instance;
        boolean created = false;
        try {
            new Slave(options);
            created = true;
        } finally {
            if (!created && instance != previous) instance = null;
        }
        return instance;
    }

    public static void stopIfRunning() {
        if (instance != null) instance.state.onClose();
    }

    /**
     * Cancels pending config checks and the coordinator retry, then flags shutdown and interrupts
     * the main thread so its sleep ends early. It blocks until start() releases the shutdown
     * permit, and only then drops observers and clears the singleton. Because of this wait, it
     * must run on a thread other than the one inside start().
     */
    final void close() {
        if (centralConfig != null) {
            centralConfig.cancelCheck();
            centralConfig = null;
        }
        if (peerRetryTask != null) {
            com.alvilia.imogen.builder.TimeoutScheduler.getInstance().cancel(peerRetryTask);
            peerRetryTask = null;
        }
        com.alvilia.imogen.slave.Slave.logger.info("** Slave Instance Closing **");
        shuttingDown = true;
        mainThread.interrupt();
        try {
            shutdownSignal.acquire();
        } catch (java.lang.InterruptedException e) {
        }
        deleteObservers();
        instance = null;
    }

    public static File getLogFile() {
        return new File(Platform.getPlatformInfo().getSlaveDir(), "slave.log");
    }

    public final String getErrorStatus() {
        return errorStatus;
    }

    public final int getNumWorkers() {
        return options.getNumWorkers();
    }

    public final AtomicInteger getActiveSessions() {
        return activeSessions;
    }

    public final boolean noActiveSessions() {
        if (activeSessions.get() == 0) return true; else return false;
    }

    /**
     * A paused slave is reported as paused when there is no error, or as disabled with the error
     * text otherwise. Sleeping, the session host and the coordinator are added only when present.
     */
    public final StringMap getStatus() {
        StringMap map = new StringMap();
        if (state.isPaused()) if (errorStatus == null) map.put("paused", "1"); else {
            map.putInt("disabled", 1);
            map.put("error", errorStatus);
        }
        if (state.isAsleep()) map.put("sleeping", "1");
        if (connection != null) map.put("connected", connection.getFullName());
        if (coordinatorLink != null) map.put("coordinator", coordinatorLink.getPeer().getFullName());
        map.put("version", BuildInfo.VERSION);
        map.put("team", options.getTeam());
        map.put("os", com.alvilia.imogen.utils.Platform.getPlatformName());
        return map;
    }

    public final TargetTypeSet getTeam() {
        return team;
    }

    public final SlaveStateMachine getStateMachine() {
        return state;
    }

    public final CoordinatorConnection getCoordinatorLink() {
        return coordinatorLink;
    }

    public void togglePause() {
        state.onPause();
    }

    public final void connectionOpened() {
        numConnections.incrementAndGet();
    }

    public final boolean hasCoordinator() {
        if (coordinatorLink != null) return true; else return false;
    }

    public final void setCoordinator(InetAddress address, int port) {
        // A null address ends the session: connection becomes null and isConnected returns false.
        connection = address == null ? null : HostNameResolver.getInstance().resolve(address);
        coordinatorPort = port;
    }

    public final boolean isConnected() {
        if (connection != null) return true; else return false;
    }

    /**
     * Sets the link to null whatever link is passed. After this, hasCoordinator returns false and
     * getStatus leaves out the coordinator.
     */
    public final void clearCoordinatorLink(CoordinatorConnection link) {
        coordinatorLink = null;
    }

    public final int getCoordinatorPort() {
        return coordinatorPort;
    }

    /**
     * Lets other classes in the package open a coordinator channel the same way start() does.
     */
    static SocketChannel accessConnect(Slave slave, InetAddress address) throws java.io.IOException {
        return connectChannel(address);
    }

    /**
     * Refuses a second instance, then publishes itself before anything else can throw; create()
     * undoes that if construction fails.
     */
    private Slave(Options options) throws java.io.IOException, javax.management.InstanceAlreadyExistsException, javax.management.MBeanRegistrationException, javax.management.MalformedObjectNameException, javax.management.NotCompliantMBeanException {
        super();
        if (instance != null) throw new BuildException("Multiple slave instances");
        instance = this;
        state = new SlaveStateMachine(this);
        this.options = options;
        team = TargetTypeSet.parse(options.getTeam());
        shuttingDown = false;
        shutdownSignal = new Semaphore(0);
        // Verbose runs log at TRACE level, others at INFO.
        org.apache.log4j.Logger.getRootLogger().setLevel(options.isVerbose() ? org.apache.log4j.Level.TRACE : org.apache.log4j.Level.INFO);
        FileAppender appender;
        // A restart makes a new Slave in the same JVM, whose root logger already holds slave.err.
        if (org.apache.log4j.Logger.getRootLogger().getAppender("slave.err") == null) {
            (appender = new FileAppender(new PatternLayout("%5p [%t] %l - %m%n"), new File(com.alvilia.imogen.utils.Platform.getPlatformInfo().getSlaveDir(), "slave.err").getAbsolutePath())).setThreshold(org.apache.log4j.Level.WARN);
            appender.setName("slave.err");
            org.apache.log4j.Logger.getRootLogger().addAppender(appender);
        }
        connectors = new LinkedList();
        startTime = System.currentTimeMillis();
        platform = com.alvilia.imogen.utils.Platform.getNativeLibrary();
        com.alvilia.imogen.utils.Platform.ensureContextClassLoader();
        if (options.isRemoteAdmin()) {
            // JMX is served over the JMXMP protocol. This slave and a RemoteAdminOptions bean are
            // registered now, and start() launches the server.
            remoteAdmin = new JmxServer(new javax.management.remote.JMXServiceURL("jmxmp", null, 5555), options.getRemoteAdminPort());
            remoteAdmin.registerBean(this);
            remoteAdmin.registerBean(new RemoteAdminOptions());
        }
        // Verbose logging applies the location-bearing pattern to every root appender, not only
        // slave.err.
        if (options.isVerboseLogging()) {
            Enumeration enumeration = org.apache.log4j.Logger.getRootLogger().getAllAppenders();
            org.apache.log4j.Appender logAppender;
            while (enumeration.hasMoreElements() && (logAppender = (org.apache.log4j.Appender)enumeration.nextElement()) != null) logAppender.setLayout(new PatternLayout("%5p [%t] %l - %m%n"));
        }
    }
}
