package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.coordinator.SlaveStatus;
import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.WaitingState;
import com.alvilia.imogen.d.a.socketstate.WriteStringState;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.StringMap;

final class ResultWriter extends WriteStringState {
	private StatusSender sender; 
	private final Slave slave;

	ResultWriter(StatusSender sender, Slave slave) {
		this.sender = sender;
		this.slave = slave;
	}

	@Override
	public final void enter(final ChannelStateMachine machine) {
		synchronized (sender.pendingEvents) {
			StringMap status = slave.getStatus();
			status.put("result", ((SlaveStatus) sender.pendingEvents.removeFirst()).toString());
			setText(status.serialize('|'));
		}
		super.enter(machine);
	}

	/**
	 * After sending the message, we need to determine if there are more pending events
	 * to send. If there are, we will loop back to the send state. Otherwise, we transition
	 * to the waiting state.
	 */
	@Override
	public final void exit(ChannelStateMachine machine) {
		super.exit(machine);
		synchronized (sender) {
			if (!sender.pendingEvents.isEmpty())
				sender.pushState(this);
			else
				sender.pushState(WaitingState.INSTANCE);
		}
	}
}
