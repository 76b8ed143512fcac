/*
 * Reads one string command from the coordinator channel and turns it into a StringMap for
 * CoordinatorConnection.handleRequest. It then pushes itself again, so the next command is read.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.ClosedState;
import com.alvilia.imogen.d.a.socketstate.ReadStringState;
import com.alvilia.imogen.utils.StringMap;

final class CommandReceiver extends ReadStringState {
	private CoordinatorConnection connection;

	CommandReceiver(CoordinatorConnection connection) {
		this.connection = connection;
	}

	@Override
	public final void enter(final ChannelStateMachine machine) {
	    super.enter(machine);
	}

	@Override
	public final void exit(ChannelStateMachine machine) {
		String buf = getText();
		// A null text ends the loop: ClosedState is pushed, and both super.exit and the re-push
		// are skipped.
		if (buf == null) {
			machine.pushState(ClosedState.INSTANCE);
			return;
		} else {
			connection.handleRequest(StringMap.deserialize(buf));
		}
		super.exit(machine);
		connection.pushState(this);
	}
	@Override
	public final String toString() {
		return "Receiving Command";
	}
}
