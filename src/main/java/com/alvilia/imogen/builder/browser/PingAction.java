package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.slave.monitor.SlaveAction;

import java.util.Collection;

public final class PingAction implements SlaveAction {
	private SlaveChooserDialog chooser;

	public PingAction(SlaveChooserDialog slaveChooserDialog) {
		chooser = slaveChooserDialog;
	}

	/**
	 * The selected slaves are ignored: Ping always pings the coordinators, whatever is selected.
	 */
	public final void perform(Collection targetSlaves) {
		chooser.peerFinder.pingCoordinators();
	}

	public final String getName() {
		return "Ping";
	}
}
