package com.alvilia.imogen.utils;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.io.StreamUtils;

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
    /**
     * Maps each Long key to a Stamped wrapper holding the value and its timestamp.
     */
    private HashMap entries;
	private int formatVersion;
	private boolean dirty;
	
	public PersistentCache(File metaDir, String file, int formatVersion)
	{
        this.file = new File(metaDir, file + ".metadata");
		this.formatVersion = formatVersion;
		this.dirty = false;

        // Attempt to load existing cache from disk
        try
        {
            // load runs before the subclass's field initializers and constructor body, so
            // readEntry cannot rely on fields the subclass sets itself.
            load();
        }
        catch (IOException ex)
        {
            // Start a new cache
            this.entries = new HashMap();
            // A format mismatch, a truncated file or a readEntry failure lands here: entries read
            // so far are dropped, and dirty makes the next save overwrite the file.
            this.dirty = true;
        }
	}

    public abstract void writeEntry(DataOutputStream out, Object value) throws IOException;
	
	public abstract void readEntry(DataInputStream input, Long key, long timestamp) throws IOException;

    private synchronized void load() throws IOException
	{
		if (!file.exists())
        {
			this.entries = new HashMap();
            // A missing file is an empty cache; nothing is written until something changes.
            this.dirty = false;
			return;
        }
		
        DataInputStream input = new DataInputStream(new FileInputStream(file));

		try
		{
            // File layout: int format version, int entry count, then for each entry a long key, a
            // long timestamp and the value written by writeEntry.
            int version = input.readInt();
			
			if (formatVersion != version)
            {
                throw new IOException("File format mismatch");
            }

            int size = input.readInt();
			
			this.entries = new HashMap(size);

            while (size-- > 0)
            {
                Long key = Long.valueOf(input.readLong());
				long timestamp = input.readLong();

                readEntry(input, key, timestamp);
            }
		}
		finally
		{
			input.close();
		}
	}
	
	/**
     * Inserts a value into the hash-map via direct access to the internal map.
	 */
	public final void put(Long key, long timestamp, Object value)
	{
		// Neither synchronized nor marking dirty, so it fits readEntry during load, which already
		// holds the lock; values added only this way are saved just if another change made the
		// cache dirty.
		entries.put(key, new Stamped(value, timestamp));
	}
	
	/**
	 * Persist the contents of the cache, if any items were inserted or removed
	 */
	public final synchronized void save()
	{
		// Nothing is written unless putChecked or remove has changed the cache since loading.
		if (!dirty)
        {
            return;
        }
		
		DataOutputStream output = null;
		
		try
		{
            output = new DataOutputStream(new FileOutputStream(file));
			output.writeInt(formatVersion);
			output.writeInt(entries.size());
			
			for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry entry = (Map.Entry)iterator.next();

                Stamped value = (Stamped)entry.getValue();
				
                output.writeLong(((Long)entry.getKey()).longValue());
				output.writeLong(value.timestamp);

                writeEntry(output, value.value);
			}
			
			// dirty is not cleared after writing, so each later save writes the file again.
			output.close();
            Logger2.getInstance().verbose("Saved " + file);
		}
		catch (IOException ex)
		{
            // On failure the error is printed and the file may be left partly written.
            System.err.println("ERROR saving " + file + ": " + ex.getMessage());
		}
		finally
		{
			StreamUtils.closeQuietly(output);
		}
	}

    public final synchronized Object get(Long key, long timestamp)
	{
        if (key == null)
        {
            throw new NullPointerException("Key values cannot be null");
        }

        Stamped value = (Stamped)entries.get(key);

        // A different timestamp counts as a miss: a value stored at 100 and asked for with 200
        // returns null, and the stale entry stays in the map.
        if (value == null || value.timestamp != timestamp)
        {
            return null;
        }

        return value.value;
	}

	/**
	 * Inserts the value into the cache, overwriting any previous value in the map
	 */
    public final synchronized void putChecked(Long key, long timestamp, Object value)
	{
        if (key == null)
        {
            throw new NullPointerException("Key values cannot be null");
        }

		if (value == null)
        {
            throw new NullPointerException("Cache values cannot be null");
        }

		dirty = true;

		entries.put(key, new Stamped(value, timestamp));
	}

    public final synchronized void remove(Long key)
	{
        // Removing an absent key leaves dirty unchanged, so it alone triggers no write.
        if (entries.remove(key) != null)
        {
            dirty = true;
        }
	}
}
