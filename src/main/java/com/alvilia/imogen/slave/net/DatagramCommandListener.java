/*
 * Receives multicast command datagrams on port 8112 of the given group and turns them into calls
 * on the slave's state machine. Each packet is parsed as a FlaggedMessage and its sender is
 * resolved to a HostName. The sequence code then picks the action: a full request forwarded to
 * handleRequest, wake or remote-finished, sleep, ignored (-1), or logged as unknown.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.discovery.FlaggedMessage;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.discovery.MulticastReceiver;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.StringMap;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/* listens for coordinator(s) commands */
public final class DatagramCommandListener extends MulticastReceiver {
	private Slave slave;

	public DatagramCommandListener(final Slave _slave, final InetAddress group) throws IOException {
		super("commands", Network.getLocalAddress(), 8112, group);
		slave = _slave;
	}

	@Override
	protected final void onPacket(final DatagramPacket packet) {
		final FlaggedMessage command = new FlaggedMessage(packet);
		final HostName from = HostNameResolver.getInstance().resolve(
				packet.getAddress());
		if (log.isDebugEnabled())
			log.debug("Received command from " + from);

		if (command.sequence == 1364416514) {
			slave.getStateMachine().handleRequest(command);
		} else if (command.sequence == 1364416515) {
			/* unflagged: only from our coordinator, and only if the port
			 * in the body matches the slave's coordinator port
			 */
			if (command.getFlag()) {
				slave.getStateMachine().onWake();
			} else if (from.equals(slave.getConnection())) {
				final StringMap deets = StringMap.deserialize(command.body);
				// A body without a port counts as 8111, so it matches only when the slave's
				// coordinator port is 8111.
				final int port = deets.getInt("port", 8111);
				if (port == slave.getCoordinatorPort())
					slave.getStateMachine().onRemoteFinished();
			}
		} else if (command.sequence == 1364416513) {
			// Only a flagged message triggers onSleep; an unflagged one with this code is dropped.
			if (command.getFlag()) {
				slave.getStateMachine().onSleep();
			}
		} else if (command.sequence == -1) { 
			log.debug("Ignoring obsolete command from " + from.getShortName());
		} else { /* unknown */
			log.error("Unknown command from " + from.getShortName() + ": " + command);
		}
	}
}
