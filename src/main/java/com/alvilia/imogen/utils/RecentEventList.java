package com.alvilia.imogen.utils;

import com.alvilia.collect.ObservableList2;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List of the most recent log entries, keeping at most 500.
 */
public final class RecentEventList extends ObservableList2
{
	public RecentEventList()
	{
		// Copy-on-write backing, so readers can iterate while entries are added, but each add or
		// remove copies the whole array.
		super(new CopyOnWriteArrayList());
	}

	/**
	 * No need to synchronize access here because it is a safe list.
	 */
	public final void addEntry(String title, String body)
	{
		add(new LogEntry(title, body));
		
		// Drops the oldest entries from the front; the 501st add removes one entry.
		while (size() > 500)
		{
			remove(0);
		}
	}
}
