/*
 * Runs the chooser's job on chosen peers: each selected SlaveHost is matched by address against
 * the registered hosts, and each match gets an ExecutionJob built from the chooser's display,
 * session, job and that host's first worker.
 */
package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.builder.slaves.Host;
import com.alvilia.imogen.builder.slaves.HostRegistry;
import com.alvilia.imogen.builder.slaves.RemoteWorker;
import com.alvilia.imogen.builder.dependencies.ExecutionJob;
import com.alvilia.imogen.slave.monitor.SlaveAction;
import com.alvilia.imogen.slave.monitor.SlaveHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ExecuteAction implements SlaveAction {
	private SlaveChooserDialog chooser;

	ExecuteAction(SlaveChooserDialog slaveChooserDialog) {
		this.chooser = slaveChooserDialog;
	}

	public final void perform(Collection targetSlaves) {
		// Loops over a copy of the registry's host collection.
		List availableHosts = new ArrayList();
		availableHosts.addAll(HostRegistry.getInstance().getHosts());

		for (Iterator i = targetSlaves.iterator(); i.hasNext(); ) {
			SlaveHost peer = (SlaveHost) i.next();

			for (Iterator j = availableHosts.iterator(); j.hasNext(); ) {
				Host host = (Host) j.next();
				// No break, so a peer matching several hosts starts several jobs, and one matching
				// none starts nothing.
				if (host.getAddress().equals(peer.getAddress())) {
					new ExecutionJob(this.chooser.getDisplay(),
							this.chooser.getProject(), (RemoteWorker) host.getFirstWorker(),
							this.chooser.refresh()
					);
				}
			}
		}
	}

	public final String getName() {
		return "Execute";
	}
}
