/*
 * Keeps a directory of cached files within a byte limit, grouped into CacheEntry objects keyed by
 * a Long CRC. The constructor rebuilds the entries from the names of files already on disk, sums
 * currentSize and trims at once. rescan resets each entry's file and oldest index, then adds every
 * non-empty file under a temporary directory, keyed by its Crc64 value. removeOutput passes a
 * slot's output path to the entry keyed by its job id, and trim deletes copies in entry sort order
 * until the total fits maxSize.
 */
package com.alvilia.imogen.slave;

import com.alvilia.collect.AddressUtils;
import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.exceptions.WrappedBuildException;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class FileCache {
	static final org.apache.log4j.h log = org.apache.log4j.h.a(FileCache.class);
	final String directory;
	final byte[] copyBuffer;
	private Map entries;
	private long maxSize;
	private long currentSize;

	public FileCache(File directory, long maxSize) throws IOException {
		this.directory = directory.getCanonicalPath();
		this.maxSize = maxSize;
		this.entries = new HashMap();
		this.copyBuffer = new byte[16384];
		PathUtils.createDirectories(this.directory);
		File file;
		String name;
		for (File element : listFiles()) {
			if (!element.isDirectory()) {
				file = element;
				name = file.getName();
				// Names are read as id.version, and the text before the first dot becomes the CRC
				// key through AddressUtils.toLong, so "abc.3" has id "abc" and version 3.
				String id = name.substring(0, name.indexOf('.'));
				Long crc = AddressUtils.toLong(id);
				CacheEntry entry = (CacheEntry) this.entries.get(crc);
				if (entry == null) {
					entry = new CacheEntry(crc);
					this.entries.put(crc, entry);
				}
				int hash = parseVersion(file);
				// Moves the file into the first free slot below its version, so version 3 with
				// slot 0 free is renamed to slot 0; a version of 0 or -1 skips the loop.
				for (int i = 0; i < hash; i++) {
					File candidate = entry.fileFor(this, i);
					if (!candidate.exists()) {
						file.renameTo(candidate);
						file = candidate;
						break;
					}
				}
				if (!file.exists()) { throw new WrappedBuildException(file + " does not exist"); }
				// The first file of an entry sets its size; a later file with a newer timestamp
				// makes its position, the current count, the oldestIndex.
				if (entry.count == 0) {
					entry.size = file.length();
					entry.lastModified = file.lastModified();
					entry.oldestIndex = 0;
				} else if (entry.lastModified - file.lastModified() < 0) {
					entry.lastModified = file.lastModified();
					entry.oldestIndex = entry.count;
				}
				entry.count++;
			} else {
				element.delete();
			}
		}
		this.currentSize = 0;
		for (CacheEntry entry : (Collection<CacheEntry>) this.entries.values()) {
			// Assumes every copy has the entry's recorded size, so size 1000 with count 3 adds
			// 3000 bytes.
			this.currentSize += entry.size * entry.count;
		}
		this.trim();
	}

	private synchronized void addFile(Long crc, File file) {
		CacheEntry entry = this.getEntry(crc);
		if (entry.addFile(this, file)) {
			this.currentSize += entry.size;
		}
	}

	private void loadDirectory(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File elem : children) {
				if (elem.isFile()) {
					// Zero-length files are deleted, and ".lock" in any letter case is skipped.
					if (elem.length() > 0) {
						if (!elem.getName().equalsIgnoreCase(".lock")) {
							this.addFile(Long.valueOf(Crc64.updateFile(0, elem)), elem);
						}
					} else {
						elem.delete();
					}
				} else if (elem.isDirectory()) {
					loadDirectory(elem);
					// The recursion empties the subdirectory first, because File.delete fails on a
					// non-empty directory.
					elem.delete();
				} else {
					log.f(elem + " is neither a child or directory?!?");
				}
			}
		} else {
			log.f("Couldn't list contents of " + file);
		}
	}

	private CacheEntry getEntry(Long crc) {
		CacheEntry entry = (CacheEntry) this.entries.get(crc);
		if (entry == null) {
			entry = new CacheEntry(crc);
			this.entries.put(crc, entry);
		}
		return entry;
	}

	private static int parseVersion(File file) {
		String name = file.getName();

		try {
			// With no dot, indexOf gives -1 and the whole name is parsed, so "17" gives 17, while
			// "abc.tmp" gives -1.
			String extension = name.substring(name.indexOf('.') + 1);
			return Integer.parseInt(extension);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public final synchronized void rescan(String tempDirectory) {
		// reset the file and index of every existing entry
		for (CacheEntry entry : (Collection<CacheEntry>) this.entries.values()) {
			entry.file = null;
			entry.oldestIndex = -1;
		}

		/*
		 * Load all files from the directory
		 */
		File temp = new File(tempDirectory);
		if (temp.exists()) {
			this.loadDirectory(temp);
		}
	}

	private synchronized boolean removeFile(Long crc, String filename) {
		CacheEntry entry = this.getEntry(crc);
		File file = new File(filename);
		if (entry.restoreTo(this, file)) {
			// Subtracts the length of the file after restoreTo has returned true.
			this.currentSize -= file.length();
			return true;
		}
		return false;
	}

	public final boolean removeOutput(String workingDirectory, WorkerSlot slot) {
		String relativeFilename = workingDirectory + File.separator + slot.getEntry().getRelativePath();
		// The slot's job id serves as the CRC key for the lookup.
		return this.removeFile(slot.getJobId(), relativeFilename);
	}

	public final File[] listFiles() {
		return new File(this.directory).listFiles();
	}

	public final long getSize() {
		return this.currentSize;
	}

	/**
	 * Deletes entries, first in sort order first, until the cache is no larger than {@code maxSize} bytes.
	 * A {@code maxSize} of -1 means no limit.
	 */
	public final synchronized void trim() {
		if (this.maxSize == -1 || this.currentSize <= this.maxSize) { return; }
		// Shifting by 20 gives whole megabytes, so 3,200,000 bytes logs as 3MB.
		log.e("Cache too large: " + (this.currentSize >> 20) + "MB > " + (this.maxSize >> 20) + "MB");
		SortedSet leastRecentlyUsed = new TreeSet();
		for (CacheEntry entry1 : (Collection<CacheEntry>) this.entries.values()) {
			// updateOldest runs before insertion because the TreeSet places each entry by its
			// ordering at the time it is added.
			entry1.updateOldest(this);
			leastRecentlyUsed.add(entry1);
		}
		while (this.currentSize > this.maxSize && leastRecentlyUsed.size() > 0) {
			CacheEntry currentEntry = (CacheEntry) leastRecentlyUsed.first();
			leastRecentlyUsed.remove(currentEntry);
			if (currentEntry.count > 0) {
				this.currentSize -= currentEntry.size;
				currentEntry.deleteOldest(this);
			}
			if (currentEntry.count > 0) {
				// Re-adding after a deletion places the entry by its new state, and an emptied
				// entry is dropped from the map instead.
				leastRecentlyUsed.add(currentEntry);
			} else {
				this.entries.remove(Long.valueOf(currentEntry.crc));
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(64);
		builder.append("Cache {elements=").append(this.entries.size());
		builder.append(", size=").append(this.currentSize);
		return builder.toString();
	}

	public static File getCacheDir() {
		return Platform.getHelper().getCacheDirectory();
	}
}
