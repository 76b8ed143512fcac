/*
 * Keeps an observable, copy-on-write list of HostInfo where each host appears once by address or
 * by case-insensitive name. Every add marks the host from the shared address blacklist. Hosts
 * still named by their IP address are queued on pending for a daemon resolver thread, which the
 * constructor starts and stop ends.
 */
package com.alvilia.imogen.slave;

import com.alvilia.collect.ObservableList;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Observable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public final class HostList
		extends ObservableList
{
	private AddressBlacklist blacklist;
	/**
	 * Read by HostNameResolver, which blocks on take until a host arrives.
	 */
	BlockingQueue pending;
	private HostNameResolver resolver;
	
	public HostList()
	{
		super(new CopyOnWriteArrayList());
		
		this.pending = new LinkedBlockingQueue();
		this.blacklist = AddressBlacklist.getInstance();
		this.resolver = new HostNameResolver(this);
	}

	public final synchronized HostInfo getHostByName(String hostName)
	{
		int index = indexOfName(hostName);
		// No host with that name
		if (index == -1) return null;
		return(HostInfo)list.get(index);
	}

	public final synchronized boolean addHost(HostInfo host)
	{
		int index;
		
		// Hosts still named by their IP address wait for name resolution
		if (host.getName().equals(host.getAddress().getHostAddress()))
        {
            this.pending.add(host);
        }
		host.setBlacklisted(blacklist.containsAddress(host.getAddress().getHostAddress()));
    	
		// Matches by address first, since HostInfo.equals compares addresses, and only then by
		// name.
		index = this.indexOf(host);
		
		if (index == -1) index = indexOfName(host.getName());
		
		// Calls the superclass method directly; the overriding addObservable would send it back
		// into addHost.
		if (index == -1) return super.addObservable(host);
		
		// An existing entry is replaced in place, and the method returns false.
		replaceObservable(index, host);
		
		return false;
	}

	public final synchronized HostInfo getHostByAddress(InetAddress address)
	{
		Iterator hosts;
		
		hosts = iterator();
		
		while(hosts.hasNext())
		{
			HostInfo host;
			
			host = (HostInfo)hosts.next();
			if (host.getAddress().equals(address)) return host;
		}
		
		return null;
	}

	private int indexOfName(String name) {
		int i = 0;
		for (Iterator iterator = this.iterator(); iterator.hasNext(); i++) {
			HostInfo host = (HostInfo) iterator.next();
			if (host.getName().equalsIgnoreCase(name)) return i;
		}
		return -1;
	}

	/**
	 * The interrupt wakes the resolver from its blocking take so it can exit.
	 */
	public final void stop() {
		resolver.stopRequested = true;
		resolver.interrupt();
	}

	@Override
	public final synchronized boolean addObservable(Observable observable)
	{
		final HostInfo host = (HostInfo)observable;
		return addHost(host);
	}
}
