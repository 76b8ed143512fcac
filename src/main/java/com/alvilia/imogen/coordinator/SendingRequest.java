package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.WriteStringState;
import com.alvilia.imogen.utils.StringMap;

/**
 * This writes the request of the slave's current job to the slave.
 */
final class SendingRequest extends WriteStringState {
	private Client slave;

	SendingRequest(Client slave) {
		this.slave = slave;
	}

	public final void enter(ChannelStateMachine stateMachine) {
		// Remember the job this request is sent for.
		slave.lastSlave = slave.slave;
		slave.teamName = slave.slave.getRequest().encode();

		StringMap request = new StringMap();
		request.put( "request", slave.teamName );
		request.put( "from", slave.slave.getPeer().getAddressText() );
		request.putInt( "port", slave.slave.getPort() );
		// Fields are joined with '|' as the separator.
		setText( request.serialize( '|' ) );
		super.enter( stateMachine );
	}

	public final void exit(ChannelStateMachine stateMachine) {
		super.exit( stateMachine );
		// Runs only after the request has been written.
		slave.selectNextState();
	}

	public final String toString() {
		return "Sending Request";
	}
}
