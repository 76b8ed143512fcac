/*
 * Sets up and tears down one remote build session on this machine. Construction maps the requested
 * remote workspace to a local directory. It then builds one '|'-separated description of this
 * machine and its installed tools, and starts a SlaveConnection thread for each configured worker;
 * all of them share the same RemoteWorkspace entry and the same description. The thread body waits
 * for every worker to end, then closes the workspace cache, rescans and trims the file cache and
 * unmaps the drive. Its finally block closes the keep-alive if one was opened, clears the slave's
 * client address and closes the session log. pauseWorkers stops the workers, which is how callers
 * cut a session short.
 */
package com.alvilia.imogen.slave;

import com.alvilia.collect.AddressUtils;
import com.alvilia.imogen.ImogenProperties;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.slave.net.KeepAliveSender;
import com.alvilia.imogen.system.NetworkUtils;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.imogen.utils.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkerMonitor extends SafeThread {
	/**
	 * Constructor.
	 */
	WorkerMonitor(Slave slave, Settings config, Settings toolProps)
		throws IOException, InterruptedException
	{
	    super();

	    this.setName("WorkerMonitor");

        this.slave = slave;
		this.config = config;
		this.mapper = slave.getFileCache();
		this.toolProps = toolProps;
		
		// Log the remote address
        String address;
		address = AddressUtils.formatAddress(slave.getAddress());
		log.e("--- New Session: " + address);
		
		// Map a drive to the workspace
        String localDirectory;
        String remoteDirectory;
		remoteDirectory = (String)this.config.get("workspace");
		// Any IOException from mapping leaves the constructor before any worker exists, and
		// SlaveStatus turns it into an "Internal Error" rejection.
		localDirectory = DriveMapper.mapWorkspace(slave.getOptions().getLocalWorkspace(), remoteDirectory, slave.getOptions());
		this.workspace = localDirectory;

		// Initialise workspace cache
		this.cache = new Workspace(this.workspace);
		
		// Initialise workspace entry
		RemoteWorkspace entry = new RemoteWorkspace(this.cache, remoteDirectory, this.workspace);
		// Rescanned once the local path exists, so the file cache reflects the mapped workspace
		// before workers use it; fire rescans it again after the session.
		this.mapper.rescan(this.workspace);
		
		log.e("| Mapping " + this.workspace);
		log.e("|      to " + remoteDirectory);
		
		// Build a configuration
		Settings s = new Settings();
		s.put("os", Platform.getPlatformName());
		s.put("version", ImogenProperties.VERSION);
		s.put("team", (String)this.config.get("team"));
		s.setBoolean("dedicated", slave.getOptions().isDedicated());
		
		String mac = NetworkUtils.resolveName(NetworkUtils.getLocalAddress());
		if (mac != null) {
			s.put("mac", mac);
		}
		
		// The tool set is serialized with '|' and then stored as a single value inside a
		// description that is itself serialized with '|' below.
		s.put("tools", this.toolProps.serialize('|'));

		// Announce coordinator
		if (slave.isCoordinated()) {
			s.put("coordinator", slave.getOptions().getCoordinator());
		}

		// Create remote connections
		slave.prepare();

		// Serialized once and handed unchanged to every worker.
		String cs = s.serialize('|');

		int workerCount;
		workerCount = slave.getOptions().getNumWorkers();
		this.workers = new ArrayList(workerCount);

		// With a worker count of zero no connection starts, and fire goes straight to cleanup.
		for (int i = 0; i < workerCount; i++) {
			SlaveConnection worker = new SlaveConnection(slave, entry, i, slave.getAddress(), cs);
			this.workers.add(worker);
			worker.start();
		}
	}

    @Override
    public final void fire() {
        try {
            try {
                // Keep-alive connection to the client; failure to open it is ignored.
                this.server = new KeepAliveSender(slave.getAddress(), 8111);
            }
            catch (IOException e) {
            }

            if (this.workers != null) {
                Iterator i;
                SlaveConnection worker;

                i = this.workers.iterator();

                while (i.hasNext()) {
                    worker = (SlaveConnection)i.next();
                    // join blocks until each worker thread has ended, so the cleanup below runs
                    // only after all workers are done with the workspace.
                    worker.join();
                }
            }
            
            if (this.cache != null) {
            	this.cache.close2();
            }

			if (this.workspace != null) {
				this.mapper.rescan(this.workspace);
				this.mapper.trim();
			}

            try {
                // A failed unmap is only printed, so the finally block still runs.
                DriveMapper.unmapDrive(slave.getOptions().getMapDrive());
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        finally {
            // Close the keep-alive connection.
            if (this.server != null) {
                this.server.close();
            }

            // Cleared in finally, so the slave stops reporting a client even if the cleanup above
            // throws.
            this.slave.setAddress(null);
            this.slave.getSessionLog().close();
            log.e("--- Session Ended");
        }
    }
    
    /**
     * Holds this monitor's lock while stopping each worker in list order; SlaveStatus calls it to
     * end a build early, and fire's cleanup follows once every worker thread has ended.
     */
    public final void pauseWorkers() {
    	synchronized (this) {
    		Iterator i;

    		i = this.workers.iterator();

    		while (i.hasNext()) {
    			SlaveConnection worker;

    			worker = (SlaveConnection)i.next();

    			worker.stop();
    		}
    	}
    }

	private static org.apache.log4j.h log = org.apache.log4j.h.a(WorkerMonitor.class);

	private Slave slave;
	private Settings config;
	private FileCache mapper;
    private Settings toolProps;
    private Workspace cache;
	private List workers;
	private String workspace;
    /**
     * Stays null when opening the keep-alive fails, which the finally block checks.
     */
    private KeepAliveSender server;
}
