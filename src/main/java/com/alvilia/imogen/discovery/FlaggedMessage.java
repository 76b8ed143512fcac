/*
 * A kind-4104 message, built for sending or parsed from a packet or text, with an extra boolean
 * flag.
 */
package com.alvilia.imogen.discovery;

import java.net.DatagramPacket;
import java.net.InetAddress;

public final class FlaggedMessage extends Message2
{
	/**
	 * Not part of encode(), so the flag never travels in a packet.
	 */
	private boolean flag;

	public FlaggedMessage(int sequence, String body)
	{
		super(4104, sequence, body);
	}

	public FlaggedMessage(int sequence)
	{
		this(sequence, "");
	}

	public FlaggedMessage(DatagramPacket packet)
	{
		super(4104, packet);
	}

	public FlaggedMessage(InetAddress address, String body)
	{
		super(4104, address, body);
	}

	public boolean getFlag()
	{
		return flag;
	}

	public void setFlag(boolean flag)
	{
		this.flag	= flag;
	}
}
