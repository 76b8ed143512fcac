package com.alvilia.imogen.coordinator;

import com.alvilia.collect.AddressUtils;
import com.alvilia.imogen.channel.state.StateMachine;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;

/**
 * Base class for the different types of peer to the coordinator.
 */
public class PeerConnection extends StateMachine {

	/** Type of connection, taken from the class name */
	private final String typeName;

	/** Coordinator that owns this connection */
	protected final Coordinator coordinator;

	/** IP address */
	private String host;

	/** Socket address */
	protected final InetAddress address;

	/** Connection time */
	private long connectedAt;

	/**
	 * Constructor
	 * 
	 * @param coordinator
	 *            Coordinator that owns this.
	 * @param channel
	 *            Connected socket channel.
	 * @param bufferSize
	 *            Size in bytes for read and write buffers.
	 */
	protected PeerConnection(Coordinator coordinator, SocketChannel channel, int bufferSize) {
		super(channel, bufferSize);
		// Record the coordinator reference
		this.coordinator = coordinator;

		if (getClass().getSimpleName().startsWith("Coordinated"))
			typeName = getClass().getSimpleName().substring(11);
		else
			typeName = getClass().getSimpleName();

		// Convert address to a string
		host = AddressUtils.format(channel.socket().getInetAddress());
		address = channel.socket().getInetAddress();

		// Record the time
		connectedAt = System.currentTimeMillis();

		log("Connected");
	}

	/**
	 * Write to the logs
	 * 
	 * @param message
	 */
	final void log(String message) {
		coordinator.log(typeName + ":" + host, message);
	}

	@Override
	public final String describe() {
		return host;
	}

	/**
	 * Returns the address for this connection
	 */
	public final InetAddress getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return typeName + ":" + host;
	}

	/**
	 * Returns how long the client has been connected, in milliseconds.
	 */
	public final long getConnectedDuration() {
		return System.currentTimeMillis() - connectedAt;
	}

}
