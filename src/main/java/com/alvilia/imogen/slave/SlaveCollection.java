package com.alvilia.imogen.slave;

import com.alvilia.imogen.discovery.HostName;
import com.alvilia.util.ObservableList2;

import java.util.Iterator;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Container of {@link SlaveInfo}s.
 * <p/>
 * The blacklisting of each member is taken from the
 * {@link ConnectionRegistry} when it is added.
 */
public final class SlaveCollection extends ObservableList2
{
	private ConnectionRegistry connections = ConnectionRegistry.getInstance();

	/**
	 * Constructs an initially empty collection of slaves.
	 */
	public SlaveCollection()
	{
		// Copy-on-write lets the iterators below run while other threads change the list.
		super(new CopyOnWriteArrayList());
	}

	/**
	 * Adds the specified slave to the collection if it is not already present.
	 * If the slave, or a slave with the same name (ignoring case), already
	 * exists in the collection then that entry is replaced by the given one.
	 * <p/>
	 * @param slave Slave info to add to the collection.
	 * @return {@code TRUE} if the slave was added as a new entry,
	 *      {@code FALSE} if it replaced an existing entry.
	 */
	public final synchronized boolean addSlave(SlaveInfo slave)
	{
		// The blacklist flag is refreshed on every add, including replacements.
		slave.setBlacklisted(connections.hasConnection(slave.getMachine()));

		// Matches by list equality first, then by name ignoring case.
		int position = indexOf(slave);
		if (position == -1)
		{
			final String name = slave.getName();
			int index = 0;
			for (Iterator i = iterator(); i.hasNext(); index++)
			{
				if (((SlaveInfo) i.next()).getName().equalsIgnoreCase(name))
				{
					position = index;
					break;
				}
			}
		}

		if (position == -1)
			return super.addAndObserve(slave);
		else
		{
			// An entry already exists: replace it
			setAndObserve(position, slave);
			return false;
		}
	}

	public final synchronized SlaveInfo findSlave(HostName hostName)
	{
		for (Iterator i = iterator(); i.hasNext();)
		{
			final SlaveInfo slave = (SlaveInfo) i.next();
			if (slave.getMachine().equals(hostName))
				return slave;
		}

		return null;
	}

	/**
	 * Adds the observed slave info to the collection.
	 */
	@Override
	public final synchronized boolean addAndObserve(Observable observable)
	{
		// Sends generic adds through addSlave so that blacklisting and duplicate replacement still
		// apply.
		return addSlave((SlaveInfo) observable);
	}
}
