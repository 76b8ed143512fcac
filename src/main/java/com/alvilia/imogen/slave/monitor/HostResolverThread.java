package com.alvilia.imogen.slave.monitor;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.alvilia.util.Formats;

/**
 * Does the DNS name resolution in another thread to prevent blocking the GUI thread.
 */
final class HostResolverThread extends Thread
{
	/** The window. */
	private SlaveMonitorWindow window;

	/** The pending resolver jobs. */
	private final List pending = Collections.synchronizedList(new LinkedList());


	/**
	 * Instantiates a new host resolver thread.
	 * 
	 * @param window The window
	 */
	HostResolverThread(SlaveMonitorWindow window)
	{
		this.window = window;
	}


	public final void run()
	{
		while (!this.window.shell.isDisposed())
		{
			synchronized (this)
			{
				try
				{
					// The timed wait rechecks the shell every second even without an enqueue. An
					// interrupt only restarts the check.
					this.wait(1000);
				}
				catch (InterruptedException e)
				{
					// ignore
				}
			}

			// resolve the hostnames of any detected hosts
			while (this.pending.size() > 0)
			{
				final InetAddress address = (InetAddress)this.pending.get(0);
				// remove(Object) drops the first equal entry, which is the one just read.
				// Duplicate addresses are each resolved in turn.
				this.pending.remove(address);

				final String hostName = address.getHostName();
				this.window.setHostName(address, hostName);
			}
		}
	}

	final void enqueue(InetAddress address)
	{
		this.pending.add(address);
		synchronized (this)
		{
			// notify needs this monitor held. It wakes the wait above early.
			this.notify();
		}
	}

}
