/*
 * Parses the first string a new client sends into that client's info settings, adds its IP
 * address, then hands the machine to the request-reading state.
 */
package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.channel.state.ReadingStringState;
import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.utils.Settings;

/**
 * Reading info from the client.
 */
final class ReadClientInfoState extends ReadingStringState {

	private ClientConnection client;

	/**
	 * Constructor
	 * 
	 */
	ReadClientInfoState(ClientConnection client) {
		this.client = client;
	}

	@Override
	public final void onExit(StateMachine machine) {
		client.info = Settings.parse(getText());
		client.info.put("address", client.address.getHostAddress());
		// The single receiveState built in the ClientConnection constructor handles every later
		// message.
		machine.push(client.receiveState);
		client.log("info = " + getText());
	}

}
