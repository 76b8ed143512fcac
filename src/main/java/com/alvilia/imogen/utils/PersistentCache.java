/*
 * Keeps a map from long keys to stamped values in memory and persists it to a "<name>.metadata"
 * file; subclasses decide how each value is written and read. The constructor loads the file, get
 * returns a value only while its stamp still matches, set and remove mark the cache dirty, and
 * save rewrites the whole file only when it is dirty.
 */
package com.alvilia.imogen.utils;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.io.IoUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class PersistentCache
{
	private File file;

	private boolean dirty;

	private int formatVersion;

	private HashMap map;

	public PersistentCache(final File directory, final String name, final int formatVersion)
	{
		file = new File(directory, name + ".metadata");
		this.formatVersion = formatVersion;
		dirty = false;
		// A missing file gives an empty, clean cache, while an unreadable or version-mismatched
		// file is replaced by an empty map marked dirty, so the next save rewrites it in the
		// current format.
		try
		{
			load();
		}
		catch (final IOException e)
		{
			map = new HashMap();
			dirty = true;
		}
	}

	private synchronized void load() throws IOException
	{
		if (!file.exists())
		{
			map = new HashMap();
			dirty = false;
			return;
		}
		DataInputStream input = null;

		try
		{
			input = new DataInputStream(new FileInputStream(file));
			// File layout: the format version, the entry count, then for each entry a long key, a
			// long stamp and whatever writeValue produced; readValue must consume exactly those
			// bytes, or the later entries are misread.
			int thisVersion = input.readInt();
			if (formatVersion != thisVersion)
			{
				throw new IOException("File format mismatch");
			}
			int numEntries = input.readInt();
			map = new HashMap(numEntries);
			while (numEntries-- > 0)
			{
				final long key = input.readLong();
				final long stamp = input.readLong();
				readValue(input, Long.valueOf(key), stamp);
			}
		}
		finally
		{
			if (input != null)
				input.close();
		}
	}

	/**
	 * Unlike set, this neither checks for nulls nor marks the cache dirty, so entries added this
	 * way do not on their own make save write the file.
	 */
	public final void put(final Long key, final long stamp, final Object value)
	{
		map.put(key, new CacheValue(value, stamp));
	}

	public final synchronized void save()
	{
		if (!dirty)
			return;

		DataOutputStream output = null;
		try
		{
			output = new DataOutputStream(new FileOutputStream(file));
			output.writeInt(formatVersion);
			output.writeInt(map.size());
			for (final Iterator iter = map.entrySet().iterator(); iter.hasNext();)
			{
				final Map.Entry entry = (Map.Entry) iter.next();
				final CacheValue cv = (CacheValue) entry.getValue();
				output.writeLong((Long) entry.getKey());
				output.writeLong(cv.stamp);
				writeValue(output, cv.value);
			}
			output.close();
			Logger2.getInstance().logVerbose("Saved " + file);
		}
		catch (final IOException e)
		{
			System.err.println("ERROR" + " saving " + file + ": " + e.getMessage());
		}
		finally
		{
			IoUtils.closeQuietly(output);
		}
	}

	public abstract void writeValue(DataOutputStream output, Object value) throws IOException;

	public abstract void readValue(DataInputStream input, Long key, long stamp) throws IOException;

	public final synchronized Object get(final Long key, final long stamp)
	{
		if (key == null)
			throw new NullPointerException("Key values cannot be null");

		final CacheValue cv = (CacheValue) map.get(key);
		// A stale stamp is treated like a miss: after set(5L, 100, v), get(5L, 100) returns v but
		// get(5L, 101) returns null.
		if (cv != null && cv.stamp == stamp)
			return cv.value;
		else
			return null;
	}

	public final synchronized void set(final Long key, final long stamp, final Object value)
	{
		if (key == null)
			throw new NullPointerException("Key values cannot be null");
		if (value == null)
			throw new NullPointerException("Cache values cannot be null");

		dirty = true;
		map.put(key, new CacheValue(value, stamp));
	}

	public final void putChecked(final Long key, final long stamp, final Object value)
	{
		set(key, stamp, value);
	}

	public final synchronized void remove(final Long key)
	{
		if (map.remove(key) != null)
			dirty = true;
	}
}
