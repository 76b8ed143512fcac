/*
 * Keeps a single, observable set of host names that persists as one address per line in a file in
 * the platform base directory. The set is loaded once, when the class is initialised, and
 * saveConnections writes it back. Adding, removing or loading notifies observers with the registry
 * as argument. Changes reported by any member host are forwarded with their own argument.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.utils.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public final class ConnectionRegistry extends Observable implements Observer
{
	/**
	 * Created when the class is initialised, so the file is read at first use of the class.
	 */
	private static ConnectionRegistry INSTANCE = new ConnectionRegistry();
	
	private final String configName;
	private final Set connections = new HashSet();
	
	private ConnectionRegistry()
	{
		super();
		
		// The file is named after the class, for example
		// "com.alvilia.imogen.slave.ConnectionRegistry.cfg".
		configName = getClass().getName()+".cfg";
		loadConnections(Platform.getPlatformInfo().getBaseDir());
	}

	public final boolean addConnection(HostName host)
	{
		// A host that is already present returns false and triggers no notification and no second
		// observer registration.
		final boolean added = connections.add(host);
		if (added)
		{
			notifyChange();
			host.addObserver(this);
		}
		return added;
	}

	private void notifyChange()
	{
		setChanged();
		notifyObservers(this);
	}

	public final boolean hasConnection(HostName host)
	{
		return connections.contains(host);
	}

	public final boolean hasAddress(InetAddress address)
	{
		// Maps the address to a HostName first, so the match depends on HostName equality.
		return connections.contains(HostNameResolver.getInstance().resolve(address));
	}

	private void loadConnections(File configDir)
	{
		connections.clear();
		
		final File config = new File(configDir, configName);
		if (config.exists())
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(config));
			try
			{
				String line;
				// Each line is looked up as a host name or address. A lookup failure is an
				// IOException, which ends the loop and leaves only the hosts read so far.
				while ((line = br.readLine()) != null)
					addConnection(HostNameResolver.getInstance().resolve(InetAddress.getByName(line)));
			}
			finally
			{
				br.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Observers are notified even when the file is missing or unreadable.
		notifyChange();
	}

	public final boolean removeConnection(HostName host)
	{
		final boolean removed = connections.remove(host);
		if (removed)
		{
			notifyChange();
			host.deleteObserver(this);
		}
		return removed;
	}
	
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder(64);
		sb.append(getClass().getSimpleName());
		sb.append('[');
		boolean any = false;
		sb.append("size=").append(connections.size());
		sb.append(",addresses=");
		// The update clause sets any after each appended address, so the trailing comma is dropped
		// only when at least one address was written.
		for (Iterator i = connections.iterator(); i.hasNext(); any = true)
			sb.append(((HostName)i.next()).getAddress().getHostAddress()).append(',');
		if (any)
			sb.deleteCharAt(sb.length()-1);
		sb.append(",file=").append(configName);
		sb.append(']');
		return sb.toString();
	}
	
	public final void saveConnections()
	{
		final File config = new File(Platform.getPlatformInfo().getBaseDir(), configName);
		try
		{
			BufferedWriter output = new BufferedWriter(new FileWriter(config));
			try
			{
				for (Iterator i = connections.iterator(); i.hasNext();)
				{
					final HostName host = (HostName) i.next();
					output.write(host.getAddress().getHostAddress());
					output.write('\n');
				}
				output.flush();
			}
			finally
			{
				output.close();
			}
		}
		catch (IOException e)
		{
			// A write failure is rethrown unchecked, so callers get no return flag.
			throw new RuntimeException("Could not save the blacklist to " + config, e);
		}
	}

	public static ConnectionRegistry getInstance()
	{
		return INSTANCE;
	}

	public final HostName[] getConnections()
	{
		// Returns a new array, so later changes to the set do not affect it.
		return (HostName[]) connections.toArray(new HostName[0]);
	}

	/**
	 * Passes along a member host's change with its original argument.
	 */
	public final void update(Observable o, Object arg)
	{
		setChanged();
		notifyObservers(arg);
	}
}
