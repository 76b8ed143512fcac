/*
 * Menu action that walks the selected hosts during the progress run, sets each one's blacklisted
 * flag from the constructor's boolean, and removes or adds its IP address in owner.slave's list.
 * It calls owner.slave.saveAddresses once, after runWithProgress returns, rather than once per
 * host.
 */
package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.HostInfo;

import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

final class BlacklistAction extends SlaveAction {

	private final boolean blacklist;
	private PeerMenuBuilder owner;

	BlacklistAction(PeerMenuBuilder owner, Shell shell, List peers, boolean blacklist) {
		super(shell, peers);
		this.owner = owner;
		this.blacklist = blacklist;
	}

	public final void widgetSelected(SelectionEvent e) {
		runWithProgress("Blacklisting Slaves");
		owner.slave.saveAddresses();
	}

	@Override
	final void applyToSlave(org.a.c.b.e monitor, HostInfo p) {
		if (blacklist) {
			monitor.a("Blacklisting " + p.getName());
		} else {
			monitor.a("Un-blacklisting " + p.getName());
		}
		p.setBlacklisted(!blacklist);
		if (blacklist) {
			// The textual IP from getHostAddress is the key for both removal and addition.
			owner.slave.removeAddress(p.getAddress().getHostAddress());
		} else {
			owner.slave.addAddress(p.getAddress().getHostAddress());
		}
	}
}
