package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.ClosedState;
import com.alvilia.imogen.d.a.socketstate.ReadStringState;

/**
 * This receives messages from the client. It does this by
 * repeatedly reading strings off the channel.
 */
final class ReceivingRequests extends ReadStringState {
	private Slave2 job;

	ReceivingRequests(Slave2 slave) {
		job = slave;
	}

	/**
	 * Pushing this same instance again reads the next string. Reading continues for as long as
	 * job.handleRequest keeps returning true.
	 */
	public final void exit(ChannelStateMachine channel) {
		if (job.handleRequest( getText() )) {
			channel.pushState( this );
		} else {
			// The job no longer accepts messages, so stop reading.
			channel.pushState( ClosedState.INSTANCE );
		}
	}

	public final String toString() {
		return "Receiving Requests";
	}
}
