/*
 * Reads status reports from a slave's status connection in a loop, stamping the activity time and
 * passing each parsed report to the owning slave.
 */
package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.channel.state.ReadingStringState;
import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.utils.Settings;

/**
 * Reading status reports from a slave.
 */
final class ReadStatusState extends ReadingStringState {

	private StatusConnection statusConnection;

	/**
	 * Constructor
	 * 
	 */
	ReadStatusState(StatusConnection statusConnection) {
		this.statusConnection = statusConnection;
	}

	@Override
	public final void onExit(StateMachine machine) {
		statusConnection.lastActivity = System.currentTimeMillis();
		// Reports arriving before a slave is attached are discarded, though lastActivity is still
		// updated.
		if (statusConnection.slave != null)
			statusConnection.slave.handleResult(Settings.parse(getText()));
		super.onExit(machine);
		// Pushing this same state again keeps the connection reading one report after another.
		statusConnection.push(this);
	}

}
