package com.alvilia.imogen.slave;

import com.alvilia.util.Formats;
import com.alvilia.imogen.utils.SafeThread;

final class HostNameResolver
		extends SafeThread
{
	private HostList owner;
	boolean stopRequested;
	
	HostNameResolver(HostList owner)
	{
		super();
		
		this.owner = owner;
		// Daemon, so it never keeps the JVM alive. It starts from the constructor.
		this.setDaemon(true);
		this.setName("IP Name Resolver");
		stopRequested = false;
		this.start();
	}

	@Override
	public final void fire() {
		while (!stopRequested)
		{
		    try
		    {
		        // Blocks until addHost queues a host; an interrupt ends the thread.
		        final HostInfo host = (HostInfo)owner.pending.take();
		        // Skip a host that is no longer listed under its IP name
		        if (owner.getHostByName(host.getAddress().getHostAddress()) != host) continue;
		        final String hostName = host.getAddress().getHostName();
		        host.setName(hostName);
	
		        final HostInfo existing = owner.getHostByName(hostName);
	
		        // Drop an older entry that already carries this name
		        if (existing != null && existing != host) owner.remove(existing);
	    		// Tells list observers that the renamed host changed.
	    		owner.update(owner, host);
		    }
		    catch (InterruptedException ex)
		    {
		        return;
		    }
		}
	}
}
