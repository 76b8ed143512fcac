package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.HostInfo;

import java.util.Iterator;

/** Action runnable that works across a bunch of agents */
final class SlaveTask implements org.a.a.f.c {
	/** The SlaveAction instance that defines what we are attempting to do */
	private SlaveAction action;
	private final String message;

	SlaveTask(SlaveAction action, String message) {
		this.action = action;
		this.message = message;
	}

	public final void a(org.a.c.b.e monitor) {
		// The count given here is the host count, matching the one step taken per host below.
		monitor.a(message, action.slaves.size());
		Iterator i = action.slaves.iterator();
		while (i.hasNext()) {
			HostInfo host = (HostInfo) i.next();
			// Checked before each host, never during one, so a host already passed to applyToSlave
			// always runs to the end.
			if (monitor.b()) {
				monitor.a();
				return;
			}
			action.applyToSlave(monitor, host);
			monitor.a(1);
		}
		monitor.a();
	}
}
