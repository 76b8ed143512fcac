/*
 * Keeps the on-disk copies cached under one numeric key and orders keys for eviction by the age of
 * their oldest copy. Copies live in the cache object's directory, named by the key in hex plus a
 * dot and an index, and always fill indices 0 to count-1. addFile moves or copies a file into the
 * next index, restoreTo hands out the highest index, and deleteOldest removes the copy found by
 * updateOldest. deleteOldest then moves the last copy into the gap. The lastModified and
 * oldestIndex fields are only as fresh as the last updateOldest call, and compareTo sorts on them.
 */
package com.alvilia.imogen.slave;

import com.alvilia.collect.AddressUtils;
import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.exceptions.WrappedBuildException;
import com.alvilia.imogen.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Compared with compareTo, so entries sort from the oldest lastModified to the newest.
 */
final class CacheEntry implements Comparable {

	int count;
	/**
	 * The key: it sets the file names, the hash code and the order between entries with equal
	 * times.
	 */
	long crc;
	/**
	 * Modification time of the oldest copy, as set by updateOldest; zero until then.
	 */
	long lastModified;
	/**
	 * Where the last copy was moved by restoreTo; it is the copy source once count reaches zero.
	 */
	File file;
	/**
	 * Length of the first stored copy, or -1 before any add.
	 */
	long size;
	/**
	 * Index of the oldest copy, or -1 until updateOldest runs.
	 */
	int oldestIndex;
	
	CacheEntry(long key) {
		super();
		crc = key;
		// count is the number of files stored in the cache for this key.
		this.count = 0;
		this.file = null;
		this.lastModified = 0;
		this.size = -1;
		this.oldestIndex = -1;
	}

	/** Returns the cache file with the given index **/
	private File fileFor(FileCache fc, int i ) {
        // For example, crc 255 and index 2 give the file "ff.2" inside fc.directory.
        return new File(fc.directory + File.separator + Long.toHexString(crc) + "." + i);
	}
	
	/**
	 * Scans copies 0 to count-1 and keeps the first strictly older one, so on equal times the
	 * lower index wins; deleteOldest only calls this while count is nonzero.
	 */
	public final void updateOldest(FileCache fc) {
		long oldest;
		long age;
		
		oldestIndex = 0;
		oldest = fileFor(fc, 0).lastModified();
		for (int i = 1; i < count; i++) {
			long modified = fileFor(fc, i).lastModified();
			age = modified - oldest;
			if (age < 0) {
				oldest = modified;
				oldestIndex = i;
			}
		}
		lastModified = oldest;
	}
	
	/**
	 * Returns 0 only when both are the same instance, so a distinct entry with the same time and
	 * crc throws instead of comparing equal.
	 */
	private int compareEntries(CacheEntry entry) {
		if (entry == this) return 0;
		
		// Orders by lastModified ascending, then by higher crc first. Equal times fall through
		// to the crc comparison.
		long diff = this.lastModified - entry.lastModified;
		if (diff < 0) return -1;
		if (diff > 0) return 1;
		
		// Here we throw an exception if two entries have identical id's
        if (this.crc > entry.crc) return -1;
        if (this.crc < entry.crc) return 1;
        throw new WrappedBuildException("Different elements had identical CRC!");
	}

	public final boolean equals(Object obj)
	{
		// True only for the very same instance, because compareEntries gives 0 for nothing else.
		if (obj != null && obj instanceof CacheEntry) {
			return this.compareEntries((CacheEntry)obj) == 0;
		}
		return false;
	}
	
	public final int hashCode()
	{
		// Uses the low 32 bits of crc; this agrees with identity-based equals.
		return (int)crc;
	}

	/**
	 * Tries to move the highest-index copy out by rename and decrement count. If the rename fails,
	 * it byte-copies that same file and leaves count unchanged. With count zero it copies from the
	 * remembered file, and it returns false when there is no source or an I/O error occurs.
	 */
	public final boolean restoreTo(FileCache fc, File destination) {
		boolean result;
		File copy;
		
		copy = null;
    	if (count > 0) {
    		try {
                // The parent directories of the destination must exist before the rename or copy
                // can succeed.
                PathUtils.createDirectories(PathUtils.directoryWithSlash(destination.getPath()));
            } catch (IOException e) {
                System.err.println(e.toString());
                return false;
            }

    		copy = fileFor(fc, count - 1);
	        if (copy.renameTo(destination)) {
	        	FileCache.log.debug("Renamed " + copy + " to " + destination);
	            // Stamps the restored file with the current time.
	            destination.setLastModified(System.currentTimeMillis());
	            // When the final copy leaves the cache, the destination is remembered so later
	            // restores can still copy from it.
	            if (--count == 0) this.file = destination;
	            return true;
	        }
		}
    	else
    	{
    		if (this.file != null) copy = this.file;
    	}
    	
		if (copy != null) {

            FileInputStream in = null;
            FileOutputStream out = null;

            try {
              in = new FileInputStream(copy);
              out = new FileOutputStream(destination);

              int bytes;
              long remaining = copy.length();
              // Copies exactly the source length through the buffer owned by fc.
              while (remaining > 0) {
                bytes = in.read(fc.copyBuffer);
                out.write(fc.copyBuffer, 0, bytes);
                remaining -= bytes;
              }
              return true;
            } catch (IOException e) {
              FileCache.log.error("Failed to copy '" + copy + "' to '" + destination + "': " + e);
            } finally {
              StreamUtils.closeQuietly(in);
              StreamUtils.closeQuietly(out);
            }
		}
		return false;
	}
	
	/**
	 * Stores source under index count, first by rename and otherwise by copy. In the copy path the
	 * source is deleted whatever the copy outcome. count grows only on success.
	 */
	public final boolean addFile(FileCache fc, File source) {
		File destination;
		
		destination = fileFor(fc, count);
  		if (source.renameTo(destination)) {
  			if (count == 0) {
  				// The first copy fixes size; later adds only check that size is positive. For
  				// example, a 1024-byte first file sets size 1024, and a second add with count 1
  				// passes.
  				size = destination.length();
  			} else if (size <= 0) {
  				throw new WrappedBuildException("Illegal size for cache entry");
  			}
  			count++;
  			FileCache.log.debug("Renamed " + source + " to " +	destination);
  			return true;
  	    }

        try {
            StreamUtils.copyFile(source, destination);
        } catch (IOException e) {
            FileCache.log.error("Failed to rename " + source + " to " + destination);
            return false;
        } finally {
            boolean deleted = source.delete();
            if (!deleted) FileCache.log.severe("Failed to delete " + source);
        }
        
        if (count == 0) {
            size = destination.length();
        } else if (size <= 0) {
            throw new WrappedBuildException("Illegal size for cache entry");
        }
        count++;
        return true;
	}
	
	/**
	 * Relies on oldestIndex from the last updateOldest. For example, with count 3 and oldestIndex
	 * 0, ".0" is deleted and ".2" is renamed to ".0", leaving count 2.
	 */
	public final void deleteOldest(FileCache fc) {
		FileCache.log.debug("Deleting " + fileFor(fc, oldestIndex) + ", " + AddressUtils.formatSize(size) + " (" + AddressUtils.formatDuration(System.currentTimeMillis() - fileFor(fc, oldestIndex).lastModified()) + " old)");
		fileFor(fc, oldestIndex).delete();
		// Moves the last copy into the freed slot so indices stay contiguous.
		if (oldestIndex != count - 1 && count > 1) {
			fileFor(fc, count-1).renameTo(fileFor(fc, oldestIndex));
		}
  		count--;
  		// With no copies left, lastModified and oldestIndex keep their old values.
  		if (count != 0) updateOldest(fc);
	}

	public final String toString() {
  		// Produces, for example, "ff x 2: " followed by the formatted oldest time.
  		return Long.toHexString(crc) + " x " + count + ": " + AddressUtils.formatDate(this.lastModified);
	}

	// comparable interface
	public final int compareTo(Object obj) {
		// Throws ClassCastException for anything but a CacheEntry.
		return this.compareEntries((CacheEntry)obj);
	}

}
