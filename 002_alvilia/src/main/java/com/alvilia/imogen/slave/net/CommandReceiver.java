/*
 * Reading state on the coordinator command channel: when a command string has been read, onExit
 * parses it into Settings and hands it to CoordinatorConnection.handleCommand. It then pushes this
 * same state again, so commands are read one after another for the life of the connection.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.channel.state.ReadingStringState;
import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.utils.Settings;

final class CommandReceiver extends ReadingStringState {

	private CoordinatorConnection coordinator;

	CommandReceiver(CoordinatorConnection coordinator) {
		this.coordinator = coordinator;
	}

	@Override
	public final void onEnter(StateMachine context) {
		super.onEnter(context);
	}

	@Override
	public final void onExit(StateMachine context) {
		// Receiving a command from the coordinator..
		String text = getText();
		coordinator.handleCommand(Settings.parse(text));

		super.onExit(context);
		coordinator.push(this);
	}

	public final String toString() {
		return "Receiving Command";
	}
}
