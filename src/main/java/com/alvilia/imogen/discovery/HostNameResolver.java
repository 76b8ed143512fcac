package com.alvilia.imogen.discovery;

import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.util.Formats;
import org.apache.log4j.Logger;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Asynchronous reverse DNS look up. {@link HostName}s are put in a queue and
 * taken from it by this thread for the look up. */
public final class HostNameResolver extends SafeThread
{
	private static final HostNameResolver INSTANCE	= new HostNameResolver();

	public static HostNameResolver getInstance()
	{
		return INSTANCE;
	}

	private final Logger	log;

	private final Map	cache;
	private final BlockingQueue pending;

	private HostNameResolver()
	{
		setName("Host Name Resolver");
		// A daemon thread, so a pending lookup never keeps the JVM alive.
		setDaemon(true);
		setPriority(3);

		log				= Logger.getLogger(HostNameResolver.class);
		cache			= new HashMap();
		pending		= new LinkedBlockingQueue();
		start();
	}

	/** Always returns a host name (though it might be resolved later) so
	 * we can compare components.
	 * <p>
	 * Initiates a lookup if the host has never been resolved before. */
	public synchronized HostName resolve(InetAddress netAddress)
	{
		if (netAddress == null)
			throw new IllegalArgumentException();

		// There is one HostName per address, so later calls return the same object and queue no
		// second lookup.
		HostName host = (HostName) cache.get(netAddress);
		if (host == null)
		{
			host = new HostName(netAddress);
			cache.put(netAddress, host);
			pending.add(host);
		}

		return host;
	}

	@Override
	public void run2()
	{
		for (;;)
		{
			try
			{
				final HostName host	= (HostName) pending.take();
				
				long timer = System.nanoTime();
				if (log.isInfoEnabled())
					log.info("Looking up " + host.address.getHostAddress());

				// A blocking reverse lookup, done on this thread so that resolve() never waits for
				// it.
				final String name			= host.address.getHostName().toLowerCase();
				if (log.isInfoEnabled())
					log.info("Resolved to " + name + " in " + Formats.formatElapsed((System.nanoTime() - timer) / (1000 * 1000)));
				
				// Observers are notified from setHostName.

				synchronized (this)
				{
					host.setHostName(name);
					cache.put(host.address, host);
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt is printed and the loop keeps taking work.
				e.printStackTrace();
			}
		}
	}

	/** Waits until no lookups are queued. */
	public void awaitIdle()
	{
		// An empty queue does not mean all lookups are done, because the last one taken may still
		// be running.
		while (pending.peek() != null)
		{
			try
			{
				Thread.sleep(10l);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
