/*
 * Measures and records slaves on the network. run multicasts a ping to the monitor groups and
 * stamps the send time. One PongForwarder per group hands each reply to handlePong, which finds or
 * registers the sender's SlaveInfo and updates it. All replies share one pingSentAt, so elapsed
 * times count from the latest run.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.builder.socket.Multicast;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.discovery.ReceivedMessage;
import com.alvilia.imogen.slave.SlaveCollection;
import com.alvilia.imogen.slave.SlaveInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class PingManager implements Runnable {
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(PingManager.class);
	private final SlaveCollection registry;
	private List pongReceivers = new LinkedList();
	private long pingSentAt;

	public PingManager(final SlaveCollection _registry) {
		registry = _registry;

		final InetAddress[] groups = Multicast.getMonitorAddresses();
		// A group whose receiver fails to open is logged and skipped, so the manager can run with
		// fewer receivers or none.
		for (final InetAddress group : groups) {
			try {
				pongReceivers.add(new PongForwarder(this, group));
			} catch (final IOException e) {
				log.info("Failed to start pong receiver", e);
			}
		}
	}

	protected final void handlePong(final ReceivedMessage response) {
		response.markElapsed(pingSentAt);
		final HostName peer = HostNameResolver.getInstance().resolve(response.getSender());

		SlaveInfo slave = registry.findSlave(peer);
		if (log.isDebugEnabled()) 
			log.debug(peer.toString());

		if (slave == null) { /* unknown slave: create and register it */
			slave = new SlaveInfo(response.getSender());

			slave.update(response);
			registry.addSlave(slave);
		} else { /* or update the existing one */
			slave.update(response);
		}
	}

	public final void run() {
		log.debug("Ping!");
		pingSentAt = System.nanoTime();
		Multicast.sendToMonitor(new ReceivedMessage(1364416614));
	}

	public final void stopReceivers() {
		for (final Iterator i = pongReceivers.iterator(); i.hasNext();)
			((com.alvilia.imogen.discovery.PongReceiver) i.next()).shutdown();
	}
}
