package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.builder.net.Message2;

import java.net.DatagramPacket;

/**
 * This Packet is used for pings and their acknowledgements
 * 
 */
public final class PingPacket extends Message2 {

	private int pingTime;

	public PingPacket(int sequence, String message) {
		super(8192, sequence, message);
	}

	/**
	 * Create a new PingPacket
	 * 
	 * @param sequence -
	 *            the packet's sequence number
	 */
	public PingPacket(int sequence) {
		this(sequence, "");
	}

	public PingPacket(DatagramPacket packet) {
		super(8192, packet);
	}

	/**
	 * Tests whether the Packet is an acknowledgement or not
	 * 
	 * @return true if a valid acknowledgement
	 */
	public final boolean isAck() {
		if (sequence == 0x51535867)
			return true;
		return false;
	}

	public final void measurePing(long start) {
		pingTime = (int) ((System.nanoTime() - start) / 1000000L);
	}

	public final int getPingTime() {
		return pingTime;
	}
}
