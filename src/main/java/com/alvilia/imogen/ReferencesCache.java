package com.alvilia.imogen;

import com.alvilia.util.XmlLineList;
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
	public final void readValue(
		final DataInputStream	stream,
		final Long						key,
		final long						timestamp
	)
		throws IOException
	{
		// The XmlLineList reads its own serialized form, which must match what XmlLineList.write
		// produces in writeValue.
		put(key, timestamp, new XmlLineList(stream));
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
		((XmlLineList)object).writeTo(stream);
	}
}
