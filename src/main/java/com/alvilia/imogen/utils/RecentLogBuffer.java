/*
 * An observable list that keeps only the most recent log records.
 */
package com.alvilia.imogen.utils;

import com.alvilia.util.ObservableList;

import java.util.concurrent.CopyOnWriteArrayList;

public final class RecentLogBuffer extends ObservableList
{
	private static final int LOG_HISTORY_SIZE = 500;

	public RecentLogBuffer()
	{
		super(new CopyOnWriteArrayList());
	}

	public final void log(final String category, final String message)
	{
		add(new LogRecord(category, message));
		// Trims the oldest entries from the front, so adding the 501st record removes exactly one.
		while (size() > LOG_HISTORY_SIZE)
			remove(0);
	}
}
