package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.ReadStringState;
import com.alvilia.imogen.utils.StringMap;

/**
 * This reads the string 'information' map that a connecting slave sends to
 * describe itself.
 */
final class ReadingInformation extends ReadStringState {
	private Client slave;

	ReadingInformation(Client client) {
		this.slave = client;
	}

	public final void exit(ChannelStateMachine channel) {
		// The map replaces any earlier info. It is logged before status is attached.
		slave.info = StringMap.deserialize( getText() );
		slave.log( "info = " + slave.info );
		// Reading stops here; selectNextState decides what comes next for this slave.
		slave.selectNextState();
	}

	public final String toString() {
		return "Reading Information";
	}
}
