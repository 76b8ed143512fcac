/*
 * Every ten seconds on the scheduler thread, closes and drops each registered input socket that is
 * busy and idle longer than its expected size, in milliseconds.
 */
package com.alvilia.imogen.discovery;

import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.imogen.builder.socket.InputSocket;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Checks incoming sockets on a regular basis and closes those that stay busy
 * longer than permitted. */
public final class StaleEntryChecker implements Task
{
	private static final StaleEntryChecker INSTANCE	= new StaleEntryChecker();

	public static StaleEntryChecker getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Copy-on-write, so run3 can remove entries mid-loop and add or remove calls from other
	 * threads do not disturb its iteration.
	 */
	private List	entries	= new CopyOnWriteArrayList();

	private StaleEntryChecker()
	{
		TimeoutScheduler.getInstance().schedule(this, 10 * 1000);
	}

	public void add(InputSocket s)
	{
		entries.add(s);
	}

	public void remove(InputSocket s)
	{
		entries.remove(s);
	}

	/** Runs on the scheduler thread; don't block!. */
	public void run3()
	{
		final long now = System.currentTimeMillis();

		for (Iterator i = entries.iterator(); i.hasNext();)
		{
			final InputSocket s	= (InputSocket) i.next();

			if (s.isBusy())
			{
				final long delta				= now - s.getLastActive();
				final long permitted		= s.getExpectedSize();

				// Example: last active 12000 ms ago with expected size 10000 gives 10000 < 12000,
				// so the socket is closed.
				if (permitted < delta)
				{
					entries.remove(s);
					s.closeChannel();
				}
			}
		}

		TimeoutScheduler.getInstance().schedule(this, 10 * 1000);
	}
}
