package com.alvilia.imogen;

import com.alvilia.imogen.utils.PersistentCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Persistent timestamp cache.
 */
final class TimestampCache
	extends PersistentCache
{
	/**
	 * Construct a timestamp cache.
	 * @param directory	the directory of the cache file
	 * @param name		the name of the timestamp cache file
	 * @param capacity	ignored
	 */
	TimestampCache(
		final Workspace workspace,
		final File		directory,
		final String	name,
		final int 		capacity
	)
	{
		// Always passes 1 to the superclass, whatever capacity the caller gives.
		super(directory, name, 1);
	}


	/**
	 * Reads an entry from the cache.
	 */
	@Override
	public final void readValue(
		final DataInputStream	stream,
		final Long						key,
		final long						timestamp
	)
		throws IOException
	{
		// Each entry body is one eight-byte long and must stay symmetric with writeValue, or the
		// cache file misparses.
		final long	time = stream.readLong();
		put(key, timestamp, Long.valueOf(time));
	}


	/**
	 * Writes an entry to the cache.
	 */
	@Override
	public final void writeValue(
		final DataOutputStream	stream,
		final Object			object
	)
		throws IOException
	{
		// Writes exactly eight bytes per entry, the format readValue expects.
		stream.writeLong(((Long)object).longValue());
	}
}
