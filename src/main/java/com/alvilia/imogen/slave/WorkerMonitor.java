/*
 * Runs one build session on the slave. The constructor logs the toolsets, may kill an idle
 * mspdbsrv.exe, maps the client's workspace path to a local key and rescans the cache for it. It
 * then builds a description of this slave and starts one SlaveWorker per configured worker, each
 * given the same session and address. run2 waits for all workers to end, closes the workspace,
 * rescans and evicts the cache, and in every case clears the slave's connection and tells the
 * state machine the build has finished.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.slave.net.KeepAliveSender;
import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.utils.SystemInfo;
import com.alvilia.util.XmlLineList;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkerMonitor extends SafeThread {
    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(com.alvilia.imogen.slave.WorkerMonitor.class);
    private Slave slave;
    private StringMap config;
    private FileCache cache;
    private StringMap toolsets;
    private KeepAliveSender keepAliveSender;
    private List workers;
    private Workspace workspaceIndex;
    private String workspaceKey;
    private XmlLineList missingToolsets;

    @Override
    public final void run2() {
        try {
            try {
                // A failed keep-alive sender is logged but does not stop the session cleanup.
                keepAliveSender = new KeepAliveSender(slave);
            } catch (java.io.IOException e) {
                logger.error("Could not create keep-alive sender", e);
            }

            // Waits for each worker in turn, including workers stopped by pauseWorkers, before the
            // workspace they share is closed.
            if (workers != null) {
                for (Iterator iter = workers.iterator(); iter.hasNext();) {
                    ((SlaveWorker) iter.next()).awaitTermination();
                }
            }

            if (workspaceIndex != null) workspaceIndex.close();
            // Once the workers have stopped, the cache is rescanned for this workspace and then
            // evicted.
            if (workspaceKey != null) {
                cache.clearAndScan(workspaceKey, slave.getStateMachine());
                cache.evict();
            }
            java.lang.System.gc();
        } finally {
            if (keepAliveSender != null) keepAliveSender.close();
            slave.setCoordinator(null, 0);
            slave.getStateMachine().onBuildFinished();

            logger.info("--- Session Ended");
        }
    }

    /**
     * Stops all workers.
     */
    public final void pauseWorkers() {
        // Holds this monitor's lock while stopping each worker; run2 still awaits the stopped
        // workers.
        synchronized (this) {
            for (Iterator iter = workers.iterator(); iter.hasNext();) {
                ((SlaveWorker) iter.next()).stop();
            }

            return;
        }
    }

    /**
     * Requires the slave to have a current connection, because its host name and address are read
     * here.
     */
    WorkerMonitor(Slave slave, StringMap config, StringMap toolsets, XmlLineList missingToolsets) {
        super();
        setName("WorkerMonitor");
        this.slave = slave;
        this.config = config;
        cache = slave.getCache();
        this.toolsets = toolsets;
        this.missingToolsets = missingToolsets;
        logger.info(new StringBuilder("--- New Session: ").append(this.slave.getConnection().getFullName()).toString());
        if (!missingToolsets.isEmpty()) {
            logger.info("| Unavailable Toolsets:");
            for (Iterator iter = missingToolsets.iterator(); iter.hasNext();) {
                logger.info(new StringBuilder("| * ").append((String) iter.next()).toString());
            }

        }
        logger.info("| Available Toolsets:");
        for (Iterator iter = toolsets.keySet().iterator(); iter.hasNext();) {
            logger.info(new StringBuilder("| * ").append((String) iter.next()).toString());
        }

        SystemInfo info;
        int processId;
        // Acts only on Windows with the option set and the native library loaded. mspdbsrv.exe is
        // killed when it is running while cl.exe, link.exe and lib.exe are not, with a process id
        // of 0 taken as not running.
        if (com.alvilia.imogen.utils.Platform.isWin32() && slave.getOptions().isKillMsPdbSrv() && (info = com.alvilia.imogen.utils.Platform.getNativeLibrary()) != null && (processId = info.getProcessId("mspdbsrv.exe")) != 0 && info.getProcessId("cl.exe") == 0 && info
                .getProcessId("link.exe") == 0 && info.getProcessId("lib.exe") == 0) {
            logger.error("Killing mspdbsrv.exe");
            info.killProcessId(processId);
        }
        String workspacePath = (String) config.get("workspace");
        // Maps the client's workspace path to a local key. The key names the workspace index and
        // selects the cache area that is cleared and rescanned now and again at session end.
        workspaceKey = PathMapper.mapPath(workspacePath, slave.getOptions());
        workspaceIndex = new Workspace(workspaceKey);
        WorkspaceSession session = new WorkspaceSession(workspaceIndex, workspacePath, workspaceKey);
        cache.clearAndScan(workspaceKey, slave.getStateMachine());
        logger.info(new StringBuilder("| Mapping ").append(workspaceKey).toString());
        logger.info(new StringBuilder("|      to ").append(workspacePath).toString());
        StringMap map;
        (map = new StringMap()).put("os", com.alvilia.imogen.utils.Platform.getPlatformName());
        map.put("version", BuildInfo.VERSION);
        map.put("team", (String) config.get("team"));
        map.putBoolean("dedicated", slave.getOptions().isDedicated());
        String mac;
        if ((mac = com.alvilia.imogen.discovery.Network.resolveHostName(com.alvilia.imogen.discovery.Network.getLocalAddress())) != null) map.put("mac", mac);
        map.put("tools", toolsets.serialize('|'));
        if (slave.hasCoordinator()) map.put("coordinator", slave.getOptions().getCoordinator());
        slave.connectionOpened();
        String slaveDetails = map.serialize('|');
        // Workers connect back to the session host on the port the client configured, or 8111 when
        // none is given.
        InetSocketAddress address = new InetSocketAddress(slave.getConnection().getAddress(), config.getInt("port", 8111));
        int numWorkers = slave.getOptions().getNumWorkers();
        workers = new ArrayList(numWorkers);
        for (int i = 0; i < numWorkers; i++) {
            SlaveWorker worker;
            // Each worker gets its index from 0 to numWorkers-1 and starts at once; with zero
            // workers the list stays empty.
            workers.add(worker = new SlaveWorker(slave, session, i, address, slaveDetails));
            worker.start();
        }
    }
}
