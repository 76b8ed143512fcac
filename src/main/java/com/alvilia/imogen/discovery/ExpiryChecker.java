package com.alvilia.imogen.discovery;

import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.TimeoutScheduler;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks all entries on regular basis for expiry; registered {@link Expirable}s are
 * checked according to {@link Expirable#getTimeout()} and {@link Expirable#getLastSeen()}.
 */
public final class ExpiryChecker implements Task
{
	private static final ExpiryChecker INSTANCE	= new ExpiryChecker();

	public static ExpiryChecker getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Copy-on-write lets entries be added or removed, even from expire(), while run iterates a
	 * snapshot.
	 */
	private List	entries	= new CopyOnWriteArrayList();

	private ExpiryChecker()
	{
		TimeoutScheduler.getInstance().schedule(this, 5 * 1000);
	}

	public void add(Expirable s)
	{
		entries.add(s);
	}

	public void remove(Expirable s)
	{
		entries.remove(s);
	}

	/** Runs on the scheduler thread; don't block!. */
	public void run3()
	{
		final long now = System.currentTimeMillis();

		for (Iterator i = entries.iterator(); i.hasNext();)
		{
			final Expirable s			= (Expirable) i.next();
			final long delta				= now - s.getLastSeen();
			final long permitted		= s.getTimeout();

			// Expires only when silence strictly exceeds the timeout; an entry left registered is
			// expired again on every later run.
			if (permitted < delta)
				s.expire();
		}

		// Rescheduling at the end of each run keeps checks about 5 s apart.
		TimeoutScheduler.getInstance().schedule(this, 5 * 1000);
	}
}
