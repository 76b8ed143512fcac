/*
 * Keeps a size-bounded cache of files in one directory, grouped into entries keyed by a Long
 * parsed as hex from the part of each file name before the first dot; the rest of the name is a
 * numeric index. The constructor rebuilds the entry map from disk, renumbering sparse indexes,
 * totals the size and trims it. clearAndScan feeds a folder's files into the cache by checksum,
 * evictFor asks an entry to write a copy to a target path, and evict drops copies until the total
 * fits. totalSize is shared state kept in step by addFile, removeFile and evict, which are
 * synchronized on the cache.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.util.FileUtil;
import com.alvilia.util.Formats;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class FileCache {

    static final Logger LOG = Logger.getLogger(FileCache.class);

    final String path;
    final byte[] buffer;
    /**
     * Raw map from Long key to CacheEntry, so every read casts the value.
     */
    private Map entries;
    /**
     * A value of -1 turns eviction off.
     */
    private long maxSize;
    /**
     * Sum over entries of size times fileCount, so all copies in one entry count at the size taken
     * from its first file seen.
     */
    private long totalSize;

    public FileCache(File dir, long maxSize, Slave slave) throws IOException {
        path = dir.getCanonicalPath();
        this.maxSize = maxSize;
        this.entries = new HashMap();
        buffer = new byte[16384];

        FileUtil.ensureDirectory(path);
        File[] existing = listFiles();
        for (File currentFile : existing) {
            // When the slave is already closing, the scan returns early with totalSize still 0 and
            // skips eviction.
            if (slave != null && slave.getStateMachine().isClosed()) {
                return;
            }
            if (!currentFile.isDirectory()) {
                String filename = currentFile.getName();

                // The hex key is the text before the first dot. A name without a dot makes
                // substring fail with a negative end index.
                Long crc = Formats.parseHexLong(filename.substring(0, filename.indexOf('.')));

                CacheEntry entry = (CacheEntry) entries.get(crc);
                if (entry == null) {
                    entry = new CacheEntry(crc);
                    entries.put(crc, entry);
                }

                // parseIndex returns -1 for a non-numeric suffix, so the renaming loop below does
                // not run for such a file.
                int index = parseIndex(currentFile);

                //	find a file name for this index if the current set of files
                //	is sparsely indexed
                for (int n = 0; n < index; n++) {
                    // Example: files with indexes 3 and 7 for one key become 0 and 1 when those
                    // slots are free. A file already at the lowest free slot, or with every lower
                    // slot taken, keeps its name.
                    File f = entry.fileFor(this, n);
                    if (!f.exists()) {
                        currentFile.renameTo(f);
                        currentFile = f;
                        break;
                    }
                }

                if (!currentFile.exists()) {
                    throw new BuildException(currentFile + " does not exist");
                }

                // The first file of an entry fixes its size. A later file replaces lastModified
                // only when it is newer, and oldestIndex then records its scan position, which is
                // fileCount before the increment.
                if (entry.fileCount == 0) {
                    entry.size = currentFile.length();
                    entry.lastModified = currentFile.lastModified();
                    entry.oldestIndex = 0;
                } else {
                    if ((entry.lastModified - currentFile.lastModified()) < 0) {
                        entry.lastModified = currentFile.lastModified();
                        entry.oldestIndex = entry.fileCount;
                    }
                }

                entry.fileCount++;
            } else {
                // Entries that are directories are deleted, and File.delete removes only empty
                // ones.
                currentFile.delete();
            }
        }

        //	calculate total cache size
        totalSize = 0;
        for (CacheEntry entry : (Collection<CacheEntry>) entries.values()) {
            totalSize += entry.size * entry.fileCount;
        }

        // Trims a cache left over maxSize by an earlier run.
        evict();
    }

    private synchronized void addFile(Long crc, File file) {
        CacheEntry entry = getEntry(crc);

        // totalSize grows only when the entry reports that it accepted the file.
        boolean added = entry.addFile(this, file);
        if (added) {
            totalSize += entry.size;
        }
    }

    /**
     * Recurses depth-first. Each non-empty regular file except .lock (any case) is checksummed
     * with seed 0 and added. Empty files are deleted, as is each subdirectory after its contents
     * are handled. The walk stops as soon as the state machine reports closed.
     */
    private void cleanDirectory(File dir, SlaveStateMachine ss) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (ss.isClosed()) {
                    LOG.warn("Could not complete cleanup, took too long to close");
                    break;
                }
                if (file.isFile()) {
                    if (file.length() > 0) {
                        if (!file.getName().equalsIgnoreCase(".lock")) {
                            long crc = Crc64.checksumFile(0, file);
                            addFile(crc, file);
                        }
                    } else {
                        file.delete();
                    }
                } else if (file.isDirectory()) {
                    cleanDirectory(file, ss);
                    file.delete();
                } else {
                    LOG.warn(file + " is neither a child or directory?!?");
                }
            }
        } else {
            LOG.warn("Couldn't list contents of " + dir);
        }
    }

    private CacheEntry getEntry(Long crc) {
        CacheEntry entry = (CacheEntry) entries.get(crc);
        if (entry == null) {
            entry = new CacheEntry(crc);
            entries.put(crc, entry);
        }
        return entry;
    }

    /**
     * Parses the text after the first dot, or -1 if it is not an integer. With no dot, indexOf
     * gives -1, so the whole name is parsed.
     */
    private static int parseIndex(File file) {
        String name = file.getName();

        try {
            return Integer.parseInt(name.substring(name.indexOf('.') + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public final synchronized void clearAndScan(String folder, SlaveStateMachine ss) {
        // Resets each entry's cachedFile and oldestIndex before scanning, so evict must recompute
        // them through findOldest; a folder that does not exist leaves only this reset done.
        for (CacheEntry entry : (Collection<CacheEntry>) entries.values()) {
            entry.cachedFile = null;
            entry.oldestIndex = -1;
        }

        File dir = new File(folder);
        if (dir.exists()) {
            cleanDirectory(dir, ss);
        }
    }

    private synchronized boolean removeFile(Long crc, String path) {
        boolean evicted = false;
        // getEntry creates an empty entry when the key is unknown, so a miss still leaves an entry
        // in the map.
        CacheEntry entry = getEntry(crc);
        File targetFile = new File(path);
        // Subtracts the length of the written target file, not entry.size. A false return from
        // writeTo leaves totalSize unchanged.
        if (entry.writeTo(this, targetFile)) {
            totalSize -= targetFile.length();
            evicted = true;
        }
        return evicted;
    }

    public final boolean evictFor(String targetFolder, CacheEntryStamp entry) {
        // The target is folder, separator, then the build file's full path, and the stamp's
        // timestamp serves as the cache key.
        String targetFilePath = targetFolder + File.separator + entry.getBuildFile().getFullPath();
        return removeFile(entry.getTimestamp(), targetFilePath);
    }

    public final File[] listFiles() {
        return new File(path).listFiles();
    }

    public final long getSize() {
        return totalSize;
    }

    /**
     * Candidates sit in a TreeSet, so CacheEntry's ordering decides which entry is first. Each
     * pass removes the first entry, drops one copy and reinserts it while copies remain, so its
     * position is recomputed. Entries that reach zero copies leave the map.
     */
    public synchronized final void evict() {
        //	do we have enough room?
        if (maxSize != -1 && totalSize > maxSize) {
            // Shifting right by 20 gives whole megabytes, e.g. 3,221,225,472 >> 20 = 3072.
            LOG.info("Cache too large: " + (totalSize >> 20) + "MB > " + (maxSize >> 20) + "MB");
            SortedSet candidates = new TreeSet();
            //	compile possible candidates
            for (CacheEntry entry : (Collection<CacheEntry>) entries.values()) {
                // findOldest runs before insertion so the set orders entries by their current
                // state.
                entry.findOldest(this);
                candidates.add(entry);
            }

            while (totalSize > maxSize && candidates.size() > 0) {
                //	evict oldest (first) candidate
                CacheEntry entry = (CacheEntry) candidates.first();

                // Removed before deleteOldest changes its state, since a TreeSet cannot locate an
                // element whose sort key changed while it was inside.
                candidates.remove(entry);

                if (entry.fileCount > 0) {
                    // One copy's size is deducted before the copy is deleted.
                    totalSize -= entry.size;
                    entry.deleteOldest(this);
                }
                if (entry.fileCount > 0) {
                    candidates.add(entry);
                } else {
                    entries.remove(entry.crc);
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(64);
        s.append("Cache {elements=").append(entries.size());
        s.append(", size=").append(totalSize);
        return s.toString();
    }

    public static File getDefaultDirectory() {
        return Platform.getPlatformInfo().getCacheDir();
    }

}
