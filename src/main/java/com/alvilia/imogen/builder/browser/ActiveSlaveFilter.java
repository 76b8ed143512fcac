/*
 * Lets the slave chooser show only peers for which WorkerPool reports one or more slaves at the
 * peer's address.
 */
package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.builder.slaves.WorkerPool;
import com.alvilia.imogen.slave.monitor.SlaveFilter;
import com.alvilia.imogen.slave.monitor.SlaveHost;

/**
 * Accepts only peers that have at least one slave.
 *
 */
final class ActiveSlaveFilter implements SlaveFilter {
	private SlaveChooserDialog chooser;

	ActiveSlaveFilter(SlaveChooserDialog slaveChooserDialog) {
		this.chooser = slaveChooserDialog;
	}

	public final boolean accepts(SlaveHost peer) {
		// A count of zero rejects the peer.
		if (WorkerPool.getSlaveCount(peer.getAddress()) > 0) {
			return true;
		}
		return false;
	}
}
