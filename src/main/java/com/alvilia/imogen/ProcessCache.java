package com.alvilia.imogen;

import com.alvilia.imogen.utils.PersistentCache;
import com.alvilia.util.XmlLineList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Persistent cache mapping keys to XmlLineList values.
 *
 *
 */
final class ProcessCache extends PersistentCache
	{
	/**
	 * Constructs a new cache with a given name for a given session.
	 *
	 */
	ProcessCache(Workspace workspace, File storageFile, String memberFile, int memberVersion)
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
		// The list must consume exactly the bytes that writeTo produced, or the next entry starts
		// misaligned.
		put(checksum, timestamp, new XmlLineList(stream));
		}



	/**
	 * Writes a given item to disk.
	 *
	 */
	@Override
	public final void writeValue(DataOutputStream stream, Object object) throws IOException
		{
		// Storing anything other than an XmlLineList fails here with ClassCastException.
		XmlLineList value=(XmlLineList)object;
		value.writeTo(stream);
		}
	}
