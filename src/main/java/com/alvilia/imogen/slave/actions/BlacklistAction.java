package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.SlaveInfo;

import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

final class BlacklistAction extends SlaveAction {

	private SlaveMenuBuilder owner;

	private final boolean blacklist;

	BlacklistAction(final SlaveMenuBuilder owner, final Shell shell, final List slaves, final boolean blacklist) {
		super(shell, slaves);
		this.owner = owner;
		this.blacklist = blacklist;
	}

	public final void widgetSelected(final SelectionEvent e) {
		runWithProgress("Blacklisting Slaves");
		// Runs once after runWithProgress returns, not once per slave.
		owner.host.saveConnections();
	}

	@Override
	final void perform(final org.eclipse.core.runtime.IProgressMonitor monitor, final SlaveInfo slave) {
		if (blacklist) {
			monitor.setTaskName("Blacklisting " + slave.getName());
		} else {
			monitor.setTaskName("Un-blacklisting " + slave.getName());
		}
		slave.setBlacklisted(!blacklist);
		if (blacklist) {
			// Blacklisting drops the machine from the host's connections; un-blacklisting adds it
			// back.
			owner.host.removeConnection(slave.getMachine());
		} else {
			owner.host.addConnection(slave.getMachine());
		}
	}

}
