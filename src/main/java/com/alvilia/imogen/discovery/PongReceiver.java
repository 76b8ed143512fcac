package com.alvilia.imogen.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Listens for pong messages multicast to a group on port 8113 and passes
 * each matching message to {@link #onMessage(ReceivedMessage)}.
 */
public abstract class PongReceiver extends MulticastReceiver
{
	public PongReceiver(InetAddress agentAddress) throws IOException
	{
		// Listens on port 8113 through this machine's chosen address and joins the group given as
		// agentAddress.
		super("pongs", Network.getLocalAddress(), 8113, agentAddress);
	}

	@Override
	final protected void onPacket(DatagramPacket packet)
	{
		// Packets of another kind or with malformed text parse with sequence -1, so they never
		// match and are dropped.
		ReceivedMessage m = new ReceivedMessage(packet);
		// Only messages carrying the pong sequence are passed on.
		if (m.sequence == 1364416615)
		{
			onMessage(m);
		}
	}

	public abstract void onMessage(ReceivedMessage message);
}
