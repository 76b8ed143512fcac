/*
 * Parses a slave's opening info string into slave.info, then picks its next state: it waits if it
 * has no client or already holds that client's current request, and otherwise sends the request.
 */
package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.channel.state.ReadingStringState;
import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.channel.state.WaitingState;
import com.alvilia.imogen.utils.Settings;

/**
 * Reading information from a slave.
 */
final class ReadSlaveInfoState extends ReadingStringState {

	private SlaveConnection slave;

	/**
	 * Constructor
	 * 
	 */
	ReadSlaveInfoState(SlaveConnection slave) {
		this.slave = slave;
	}

	@Override
	public final void onExit(StateMachine machine) {
		slave.info = Settings.parse(getText());
		slave.log("info = " + slave.info);

		// Determine the next state
		if (slave.client == null)
			slave.push(WaitingState.INSTANCE);
		else {
			final String req = slave.client.getRequest().toWireString();
			// The case-insensitive match against the last request sent keeps an unchanged request
			// from being sent twice.
			if (req.equalsIgnoreCase(slave.lastRequest))
				slave.push(WaitingState.INSTANCE);
			else
				slave.push(slave.sendRequestState);
		}
	}

	@Override
	public final String toString() {
		return "Reading Information";
	}

}
