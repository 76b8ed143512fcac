package com.alvilia.imogen;

import com.alvilia.collect.StringList;
import com.alvilia.imogen.utils.PersistentCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Persistent references cache.
 */
final class ReferencesCache
	extends PersistentCache
{
	/**
	 * Construct a references cache.
	 *
	 * @param directory the directory of the cache file
	 * @param name		the name of the file
	 * @param capacity	ignored
	 */
	ReferencesCache(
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
	public final void readEntry(
		final DataInputStream	stream,
		final Long						key,
		final long						timestamp
	)
		throws IOException
	{
		// The StringList reads its own serialized form, which must match what StringList.write
		// produces in writeEntry.
		put(key, timestamp, new StringList(stream));
	}


	/**
	 * Writes an entry to the cache.
	 */
	@Override
	public final void writeEntry(
		final DataOutputStream	stream,
		final Object			object
	)
		throws IOException
	{
		((StringList)object).write(stream);
	}
}
