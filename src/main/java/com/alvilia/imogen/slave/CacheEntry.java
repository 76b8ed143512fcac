/*
 * Tracks the copies of one cached file, identified by its CRC, that are stored in the cache
 * directory as files named by the CRC in hex plus a dot and an index. The indices run from 0 to
 * fileCount-1 with no gaps. addFile appends a copy at the next index, writeTo hands the
 * highest-index copy to a caller, and deleteOldest removes the oldest copy. findOldest refreshes
 * lastModified, which compareTo uses to order entries oldest first. FileCache supplies the
 * directory path and the copy buffer.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.util.FileUtil;
import com.alvilia.util.Formats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class CacheEntry implements Comparable
{
	/**
	 * Key of the entry, combined with an index to form each stored file name.
	 */
	long crc;
	/**
	 * Number of stored copies, which live at indices 0 to fileCount-1.
	 */
	int fileCount;
	/**
	 * File last handed out by writeTo once no stored copies remained; later requests copy from it.
	 */
	File cachedFile;
	long lastModified;
	long size;
	int oldestIndex;

	CacheEntry(long crc)
	{
		this.crc = crc;
		this.fileCount = 0;
		this.cachedFile = null;
		this.lastModified = 0;
		// -1 marks that no copy has been added yet, so the size is still unknown.
		this.size = -1;
		this.oldestIndex = -1;
	}

	File fileFor(FileCache cache, int index)
	{
		// For example, crc 255 and index 2 give the file "ff.2" in the cache directory.
		return new File(cache.path+File.separator+Long.toHexString(crc)+"."+index);
	}

	/**
	 * Finds the most ancient file stored in this entry and
	 * sets the internal variables #oldestIndex and
	 * #lastModified accordingly.
	 */
	public final void findOldest(FileCache cache)
	{
		// Starts from index 0 and keeps the first strictly earlier timestamp, so ties go to the
		// lower index.
		oldestIndex = 0;
		long oldest = fileFor(cache, 0).lastModified();

		for (int i = 1; i < fileCount; i++)
		{
			long date = fileFor(cache, i).lastModified();
			long diff = date - oldest;
			if (diff < 0)
			{
				oldest = date;
				oldestIndex = i;
			}
		}
		this.lastModified = oldest;
	}

	private int compareWith(CacheEntry entry)
	{
		if (entry == this)
			return 0;

		// Earlier lastModified sorts first, so a sorted collection puts the oldest entry at its
		// head.
		long diff = this.lastModified - entry.lastModified;
		if (diff < 0)
			return -1;

		if (diff > 0)
			return 1;

		// With equal timestamps the larger CRC sorts first; equal timestamps and equal CRCs on two
		// different objects throw.
		if (this.crc > entry.crc)
			return -1;

		if (this.crc < entry.crc)
			return 1;

		throw new BuildException("Different elements had identical CRC!");
	}

	/**
	 * @see Object#equals(Object)
	 */
	public final boolean equals(Object obj)
	{
		if (obj == null || obj instanceof CacheEntry == false)
			return false;
		return compareWith((CacheEntry) obj) == 0;
	}

	/**
	 * @see Object#hashCode()
	 */
	public final int hashCode()
	{
		return (int) crc;
	}

	public final boolean writeTo(FileCache cache, File destination)
	{
		File sourceFile = null;
		if (fileCount > 0)
		{
			try
			{
				FileUtil.ensureDirectory(FileUtil.directoryWithSlash(
						destination.getPath()));

				// Takes the highest index so the remaining copies keep contiguous indices.
				sourceFile = fileFor(cache, fileCount - 1);
				if (sourceFile.renameTo(destination))
				{
					FileCache.LOG.error("Renamed " + sourceFile + " to " + destination);
					destination.setLastModified(System.currentTimeMillis());
					fileCount--;
					// Once the last stored copy has moved out, later calls copy from the
					// destination instead.
					if (fileCount == 0)
						this.cachedFile = destination;
					return true;
				}
			}
			catch (Exception e)
			{
				System.err.println(e.toString());
				return false;
			}
		}
		else if (cachedFile != null)
			sourceFile = cachedFile;

		// Renaming was not possible, so copy the contents instead
		if (sourceFile != null)
		{
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try
			{
				fis = new FileInputStream(sourceFile);
				fos = new FileOutputStream(destination);

				// Reads until the source's length is consumed, reusing the cache's shared buffer
				// for each chunk.
				long leftToRead = sourceFile.length();
				while (leftToRead > 0)
				{
					int bytesRead = fis.read(cache.buffer);
					fos.write(cache.buffer, 0, bytesRead);
					leftToRead -= bytesRead;
				}
				return true;
			}
			catch (IOException e)
			{
				FileCache.LOG.fatal("Failed to copy '" + sourceFile + "' to '"
						+ destination + "': " + e);
				return false;
			}
			finally
			{
				IoUtils.closeQuietly(fis);
				IoUtils.closeQuietly(fos);
			}
		}

		return false;
	}

	public final boolean addFile(FileCache cache, File tempFile)
	{
		// Stores at index fileCount, which is the first free slot because the indices have no
		// gaps.
		final File destFile = fileFor(cache, fileCount);

		if (tempFile.renameTo(destFile))
		{
			// Only the first copy sets the size; later copies are expected to match it.
			if (fileCount == 0)
				this.size = destFile.length();
			else if (this.size <= 0)
				throw new BuildException("Illegal size for cache entry");
			fileCount++;

			FileCache.LOG.error("Renamed " + tempFile + " to " + destFile);
			return true;
		}

		try
		{
			// Falls back to a byte copy when rename fails, for example across file systems; the
			// temporary file is then deleted.
			IoUtils.copyFile(tempFile, destFile);
			if (fileCount == 0)
				this.size = destFile.length();
			fileCount++;
			return true;
		}
		catch (IOException e)
		{
			FileCache.LOG.fatal("Failed to rename " + tempFile + " to "
					+ destFile);
			return false;
		}
		finally
		{
			if (tempFile.delete() == false)
				FileCache.LOG.warn("Failed to delete " + tempFile);
		}
	}

	public final void deleteOldest(FileCache cache)
	{
		FileCache.LOG.error("Deleting "
				+ fileFor(cache, oldestIndex) + ", "
				+ Formats.formatBytes(size) + " ("
				+ Formats.shortDuration(System.currentTimeMillis()
					- fileFor(cache, oldestIndex).lastModified()) + " old)");

		fileFor(cache, oldestIndex).delete();
		// Moves the last copy into the freed slot to keep the indices contiguous. With 3 copies
		// and oldestIndex 0, ".0" is deleted, ".2" becomes ".0", and the count drops to 2.
		if ((oldestIndex != fileCount - 1)
				&& fileCount > 1)
			fileFor(cache, fileCount - 1)
					.renameTo(fileFor(cache, oldestIndex));
		fileCount--;

		// Recomputes the oldest copy among the ones that remain. oldestIndex must be current from
		// findOldest before this method is called.
		if (fileCount != 0)
			findOldest(cache);
	}

	public final String toString()
	{
		return Long.toHexString(crc) + " x " + fileCount
				+ ": " + Formats.formatDateTime(lastModified);
	}

	/**
	 * @see Comparable#compareTo(Object)
	 */
	public final int compareTo(Object obj)
	{
		return compareWith((CacheEntry) obj);
	}
}
