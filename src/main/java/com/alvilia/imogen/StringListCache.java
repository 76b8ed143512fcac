package com.alvilia.imogen;

import com.alvilia.imogen.utils.PersistentCache;
import com.alvilia.util.BuildFileSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Persistent cache mapping keys to lists of strings.
 *
 *
 */
final class StringListCache extends PersistentCache
	{
	/**
	 * Constructs a new cache with a given name for a given session.
	 *
	 */
	StringListCache(Workspace workspace, File storageFile, String memberFile, int memberVersion)
		{
		// This cache passes memberVersion to the base class.
		super(storageFile, memberFile, memberVersion);
		}



	/**
	 * Reads a given item from disk.
	 *
	 */
	@Override
	public final void readValue(DataInputStream stream, Long checksum, long timestamp) throws IOException
		{
		// The stored layout is an int count followed by that many modified-UTF-8 strings, matching
		// writeValue.
		int count=stream.readInt();
		BuildFileSet files=new BuildFileSet(java.lang.String.class, count);
		for (int i=0; i < count; i++)
			{
			files.add(stream.readUTF());
			}
		put(checksum, timestamp, files);
		}



	/**
	 * Writes a given item to disk.
	 *
	 */
	@Override
	public final void writeValue(DataOutputStream stream, Object object) throws IOException
		{
		BuildFileSet files=(BuildFileSet)object;
		int count=files.size();
		// writeUTF throws UTFDataFormatException if a single string encodes to more than 65535
		// bytes.
		stream.writeInt(count);
		for (int i=0; i < count; i++)
			{
			stream.writeUTF((String)files.get(i));
			}
		}
	}
