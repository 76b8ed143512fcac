/*
 * Binds a multicast socket to a port, joins a group on one interface and starts a thread that
 * receives datagrams and hands each to onPacket. shutdown() closes the socket, which ends that
 * loop, then joins the thread.
 */
package com.alvilia.imogen.discovery;

import com.alvilia.imogen.utils.SafeThread;
import org.apache.log4j.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.nio.channels.AsynchronousCloseException;

/** Listens for multicast packets on a given multicast group and port. Call
 * {@link #shutdown()} to stop the receiver. */
public abstract class MulticastReceiver extends SafeThread
{
	protected static final Logger log = Logger.getLogger(MulticastReceiver.class);

	/**
	 * Joins the multicast group on the given interface and starts listening.
	 */
	public MulticastReceiver(String type, final InetAddress adr, final int port, final InetAddress group) throws IOException
	{
		setName(this.getClass().getSimpleName() + ", " + group.getHostAddress() + ":" + port);
		
		socket	= new MulticastSocket(port);
		// If setting the interface or joining the group fails, the socket is closed before
		// rethrowing so the port is not left bound.
		try
		{
			socket.setInterface(adr);
			socket.joinGroup(group);
		}
		catch (IOException | RuntimeException e)
		{
			socket.close();
			throw e;
		}

		buffer	= new byte[32768];

    log.info("Listening for " + type + " on port " + port + ", group " + group.getHostAddress());
    start();
	}

	private final MulticastSocket socket;
	private final byte[]					buffer;

	public final void shutdown()
	{
		if (socket != null)
			socket.close();
		
		try
		{
			join();
		}
		catch (InterruptedException e)
		{
			log.info("MessageReciever: interrupted");
		}
	}

	@Override
	final public void run2()
	{
		for (;;) {
			try
			{
				for (;;)
				{
					// Every packet wraps the same buffer, so onPacket must take what it needs
					// before returning; the next receive overwrites it.
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					onPacket(packet);
				}
			}
			catch (AsynchronousCloseException e)
			{
				break;
			}
			catch (SocketException e)
			{
				// Closing the socket in shutdown lands here and ends the thread; other I/O errors
				// are logged and receiving resumes.
				break;
			}
			catch (IOException e)
			{
				log.info("I/O waiting for packets", e);
			}
		}
	}

	/** Called for each UDP packet received. */
	protected abstract void onPacket(DatagramPacket packet);
}
