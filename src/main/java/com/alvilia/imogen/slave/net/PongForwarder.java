/*
 * Receives pong messages on one interface through PongReceiver and passes each to its
 * PingManager's handlePong, on whichever thread calls onMessage.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.discovery.ReceivedMessage;

import java.io.IOException;
import java.net.InetAddress;

final class PongForwarder extends com.alvilia.imogen.discovery.PongReceiver {
	private PingManager owner;

	PongForwarder(final PingManager pingManager, final InetAddress iface) throws IOException {
		super(iface);
		this.owner = pingManager;
	}
	@Override
	public final void onMessage(final ReceivedMessage message) {
		owner.handlePong(message);
	}
}
