/*
 * Opening state of CoordinatorConnection: onEnter sets the slave's status info, serialized with
 * '|' separators, as the string to write, and once it has been written onExit moves the machine to
 * the command-reading state held in coordinator.sender.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.channel.state.WritingStringState;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.Settings;

final class InfoSender extends WritingStringState {

	private CoordinatorConnection coordinator;
	private final Slave slave;

	InfoSender(CoordinatorConnection coordinator, Slave slave) {
		this.coordinator = coordinator;
		this.slave = slave;
	}

	@Override
	public final void onEnter(StateMachine context) {
		Settings info = slave.getStatusInfo();
		setString(info.serialize('|'));
		super.onEnter(context);
	}

	@Override
	public final void onExit(StateMachine context) {
		super.onExit(context);
		coordinator.push(coordinator.sender);
	}

	public final String toString() {
		return "Sending Info";
	}
}
