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
		        final HostInfo arg = (HostInfo)owner.pending.take();
		        // Skip a host that is no longer listed under its IP name
		        if (owner.getHostByName(arg.getAddress().getHostAddress()) != arg) continue;
		        final String hostName = arg.getAddress().getHostName();
		        arg.setName(hostName);
	
		        final HostInfo h = owner.getHostByName(hostName);
	
		        // Drop an older entry that already carries this name
		        if (h != null && h != arg) owner.remove(h);
	    		// Tells list observers that the renamed host changed.
	    		owner.update(owner, arg);
		    }
		    catch (InterruptedException ex)
		    {
		        return;
		    }
		}
	}
}
