/*
 * Status connection for the coordinator that starts reading requests at once and records when the
 * last request arrived.
 */
package com.alvilia.imogen.coordinator;

import java.nio.channels.SocketChannel;

final public class ClientConnection extends Connection {
	Client slave;
	long lastActivity;

	public ClientConnection(Coordinator parent, SocketChannel c) {
		super( parent, c, 128 );
		lastActivity = System.currentTimeMillis();

		start( new ReadingRequest( this ) );
	}

	final public void setSlave(Client slave) {
		this.slave = slave;
	}

	/**
	 * Returns 0 only while lastActivity is unset; otherwise it is the milliseconds since the last
	 * request.
	 */
	final long getIdleTime() {
		if (lastActivity != 0) {
			return System.currentTimeMillis() - lastActivity;
		}
		return 0;
	}
}
