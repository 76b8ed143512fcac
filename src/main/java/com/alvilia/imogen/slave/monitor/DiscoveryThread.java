package com.alvilia.imogen.slave.monitor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

import com.alvilia.imogen.builder.net.MulticastSender;
import com.alvilia.imogen.slave.net.PingPacket;

/**
 * Periodically polls for slaves.
 */
public final class DiscoveryThread extends Thread
{

	/** The slave monitor. */
	private SlaveMonitorWindow window;


	/**
	 * Instantiates a new discovery thread.
	 * 
	 * @param window The window
	 */
	DiscoveryThread(SlaveMonitorWindow window)
	{
		this.window = window;
	}


	public final void run()
	{
		try
		{
			// The 1000 ms timeout ends a round: the first silent second stops reply collection.
			final MulticastSocket socket = MulticastSender.getMonitorSocket();

			// set timeout
			socket.setSoTimeout(1000);

			// One buffer is reused for every reply and each reply is parsed before the next
			// receive. Datagrams longer than 1024 bytes are truncated.
			final byte[] buffer = new byte[1024];

			do
			{
				// broadcast on the network
				MulticastSender.sendToMonitor(new PingPacket(
					1364416614));

				// loop till no more messages
				boolean timedOut = false;

				final long sent = System.nanoTime();
				do
				{
					// allocate a new packet
					final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

					try
					{
						socket.receive(packet);
						final PingPacket ack = new PingPacket(packet);

						if (ack.isAck())
						{
							// ACKs only
							final long now = System.nanoTime();
							// Latency is measured from the broadcast, so later replies in a round
							// include waiting time. For example, 45,000,000 ns gives 45 ms.
							final int latency = (int)((now - sent) / 1000000);
							this.window.updateSlave(new SlaveInfo(packet, ack, latency));
						}
					}
					catch (SocketTimeoutException ste)
					{
						timedOut = true;
					}
					catch (NumberFormatException nfe)
					{
						// ignore replies that cannot be parsed
					}
					catch (IndexOutOfBoundsException ioobe)
					{
						// ignore replies with missing fields
					}
				}
				while (!timedOut);

				// sleep for a bit before trying again
				if (!this.window.shell.isDisposed())
				{
					// A new round starts at least 3 s after the last reply: the 1 s timeout plus
					// this 2 s sleep.
					Thread.sleep(2000);
				}
			}
			while (!this.window.shell.isDisposed());
		}
		catch (IOException e)
		{
			// An I/O error or interrupt ends discovery for the rest of the window's life.
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

}
