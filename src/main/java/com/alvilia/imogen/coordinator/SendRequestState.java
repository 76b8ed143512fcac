/*
 * Writes the current client's request to a slave, wrapped in settings with the client's address,
 * and afterwards decides whether to send again or wait.
 */
package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.channel.state.WaitingState;
import com.alvilia.imogen.channel.state.WritingStringState;
import com.alvilia.imogen.utils.Settings;

/**
 * Sending a request to a slave.
 */
final class SendRequestState extends WritingStringState {

	private SlaveConnection slave;

	/**
	 * Constructor
	 * 
	 */
	SendRequestState(SlaveConnection slave) {
		this.slave = slave;
	}

	@Override
	public final void onEnter(StateMachine machine) {
		slave.lastClient = slave.client;
		// lastRequest records exactly what was sent, so later checks can skip resending an
		// identical request.
		slave.lastRequest = slave.client.getRequest().toWireString();

		Settings s = new Settings();
		s.put("request", slave.lastRequest);
		s.put("from", slave.client.getAddress().getHostAddress());

		setString(s.serialize('|'));
		super.onEnter(machine);
	}

	@Override
	public final void onExit(StateMachine machine) {
		super.onExit(machine);

		// Determine the next state
		if (slave.client == null)
			slave.push(WaitingState.INSTANCE);
		else {
			// If the client's request changed while this one was being written, the state runs
			// again to send the newer request; otherwise the slave waits.
			final String req = slave.client.getRequest().toWireString();
			if (req.equalsIgnoreCase(slave.lastRequest))
				slave.push(WaitingState.INSTANCE);
			else
				slave.push(slave.sendRequestState);
		}
	}

	@Override
	public final String toString() {
		return "Sending Request";
	}

}
