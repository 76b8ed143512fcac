package com.alvilia.imogen.coordinator;

import java.nio.channels.SocketChannel;

/**
 * Manages a status connection from a slave.
 */
public final class StatusConnection extends PeerConnection {

	/** Time that the last message was received on this connection */
	long lastActivity = System.currentTimeMillis();

	/** The slave that owns this status connection */
	SlaveConnection slave;

	/**
	 * Constructor
	 * 
	 * @param coordinator
	 *            Coordinator that owns this.
	 * @param channel
	 *            Connected socket channel.
	 */
	public StatusConnection(Coordinator coordinator, SocketChannel channel) {
		super(coordinator, channel, 128);
		start(new ReadStatusState(this));
	}

	/**
	 * Sets the slave to which this status connection belongs
	 */
	public final void setSlave(SlaveConnection slave) {
		this.slave = slave;
	}

	final long getIdleTime() {
		if (lastActivity != 0)
			return System.currentTimeMillis() - lastActivity;
		
		return 0;
	}

}
