/*
 * Reads each request string from a client and passes it to handleRequest, re-entering itself until
 * that call returns false.
 */
package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.channel.state.ClosedState;
import com.alvilia.imogen.channel.state.ReadingStringState;
import com.alvilia.imogen.channel.state.StateMachine;

/**
 * Receiving requests from a client.
 */
final class ReceiveRequestState extends ReadingStringState {

	private ClientConnection client;

	/**
	 * Constructor
	 * 
	 */
	ReceiveRequestState(ClientConnection client) {
		this.client = client;
	}

	@Override
	public final void onExit(StateMachine machine) {
		if (client.handleRequest(getText())) {
			machine.push(this);
		} else {
			// handleRequest returns false only for the terminating sequence number, so the
			// connection moves to the closed state.
			machine.push(ClosedState.INSTANCE);
		}
	}

	@Override
	public final String toString() {
		return "Receiving Requests";
	}

}
