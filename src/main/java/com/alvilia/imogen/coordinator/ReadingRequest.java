/*
 * Reads one serialized map per request, stamps the activity time, hands the map to the attached
 * client and then re-pushes itself for the next.
 */
package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.ReadStringState;
import com.alvilia.imogen.utils.StringMap;

final class ReadingRequest extends ReadStringState {
	private ClientConnection connection;

	ReadingRequest(ClientConnection connection) {
		this.connection = connection;
	}

	public final void exit(ChannelStateMachine channel) {
		connection.lastActivity = System.currentTimeMillis();
		// A request read before setSlave is called is dropped.
		if (connection.slave != null) {
			connection.slave.onMessage( StringMap.deserialize( getText() ) );
		}

		super.exit( channel );
		// Wait for next request.
		connection.pushState( this );
	}
}
