package com.alvilia.imogen;

import com.alvilia.imogen.utils.PersistentCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Persistent cache mapping keys to Long values.
 *
 *
 */
final class LongCounterCache extends PersistentCache
	{
	/**
	 * Constructs a new cache with a given name for a given session.
	 *
	 */
	LongCounterCache(Workspace workspace, File storageFile, String memberFile, int memberVersion)
		{
		super(storageFile, memberFile, memberVersion);
		}



	/**
	 * Reads a given item from disk.
	 *
	 */
	@Override
	public final void readValue(DataInputStream stream, Long checksum, long timestamp) throws IOException
		{
		// Each value is one 8-byte big-endian long, mirroring writeValue.
		put(checksum, timestamp, Long.valueOf(stream.readLong()));
		}



	/**
	 * Writes a given item to disk.
	 *
	 */
	@Override
	public final void writeValue(DataOutputStream stream, Object object) throws IOException
		{
		// Storing anything other than a Long fails here with ClassCastException.
		Long value=(Long)object;
		stream.writeLong(value.longValue());
		}
	}
