/*
 * Tracks one workspace file for the build: the lowercased path gives equality, ordering and
 * hashing, and a CRC-64 of it keys the workspace's persistent caches for timestamps, checksums and
 * scanned references. Timestamps are read at construction and rounded down to whole seconds, and
 * isNewerThan checks them once against the stored value before comparing. resolveReferences loads
 * raw reference lines through a scanner via loadReferences, whose cache key is derived from the
 * content checksum of getLimit, then resolves them into a JobReferenceSet cached per context key.
 * invalidate drops all derived data after the file changes, and assignJob allows at most one
 * producing job per file.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.scanners.ReferenceScanner;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.PersistentCache;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BuildFile implements Options2, Browsable, Comparable
{
	/**
	 * Workspace whose directory anchors relative paths and whose caches hold timestamps,
	 * checksums, references and versions.
	 */
	private Workspace workspace;

	/**
	 * Set only by the three-argument constructor; null otherwise.
	 */
	private String workingDir;

	/**
	 * Set only by the three-argument constructor; used to pick a scanner and to decide scanner
	 * inheritance in resolveReferences.
	 */
	private String fileName;

	private String fullPath; // may be relative

	/**
	 * Job that produces this file; null for source files, and assignJob refuses to replace a
	 * non-null one.
	 */
	private Job job;

	/**
	 * Map<String, JobReferenceSet>, keyed by BuildContext.getKey(), for the
	 * duration of a run.
	 */
	private Map resolvedByKey;

	/**
	 * Map<String, JobReferenceSet>, keyed by Scanner.getKey.
	 */
	private Map resolvedByScanner;

	private Long checksum; // TODO: make look up delayed by file size first

	/**
	 * Scanner inherited when this file turned up as a reference of a file scanned with it;
	 * resolveReferences falls back to it when the context offers none.
	 */
	private ReferenceScanner scanner;

	/**
	 * Shared result for files with no scanner, so leaf files are cached in resolvedByKey like any
	 * other.
	 */
	private static final JobReferenceSet emptyReferences = new JobReferenceSet(null,
			null, 0);

	// 0 = not yet checked, 1 = timestamp confirmed, -1 = time slip detected
	private int scanState;

	/**
	 * Otherwise milliseconds rounded down to whole seconds, with 0 meaning the file is absent.
	 */
	private long lastModified = -1; // -1 until the timestamp has been read

	/** Lowercase path, for comparisons */
	private String normalizedPath;

	/**
	 * CRC-64 of the normalized path, used as the row key in every workspace cache and returned by
	 * getOffset.
	 */
	private Long pathKey;

	/**
	 * Hash of normalizedPath computed once, consistent with equals.
	 */
	private int pathHash;

	/**
	 * Trimmed, non-blank lines read by a scanner; kept until invalidate clears them.
	 */
	private XmlLineList references;

	/**
	 * Holder of this file's lock; setLock refuses a second holder while one is set.
	 */
	private BuildInfo lock;

	private static String cachedRoot = null;

	/**
	 * Rejects any backslash and any "..", even inside a name such as "a..b", throwing the checked
	 * BuildRuleException unchecked through sneakyThrow; lowercasing makes "Src/A.c" and "src/a.c"
	 * equal.
	 */
	private BuildFile(String fullPath)
	{
		final String lowercase = fullPath.toLowerCase();
		if (lowercase.indexOf('\\') >= 0)
			throw sneakyThrow(new BuildRuleException("Un-normalised filename '"
					+ lowercase + "'"));
		if (lowercase.indexOf("..") >= 0)
			throw sneakyThrow(new BuildRuleException("Un-normalised filename '"
					+ lowercase + "'"));
		normalizedPath = lowercase;
		pathKey = new Long(Crc64.updateCrc(0, lowercase));
		pathHash = lowercase.hashCode();
		resolvedByKey = new TreeMap();
		resolvedByScanner = new TreeMap();
	}

	public BuildFile(Workspace workspace, String fullPath)
	{
		this(fullPath);
		this.workspace = workspace;
		this.fullPath = fullPath;
		// Reads the disk now so that exists() and getTimestamp() can be used straight after
		// construction.
		updateTimestamp();
	}

	/**
	 * @param workingDir
	 *            Relative to workspace root
	 */
	BuildFile(Workspace workspace, String workingDir, String fileName)
	{
		// Example: workingDir "lib" and fileName "x.h" give normalize("lib/x.h"), while "" or "/"
		// means the root, so the name is used alone.
		this(workspace,
				(workingDir.equals("") || workingDir.equals("/")) ? FileUtil
						.normalize(fileName) : FileUtil
						.normalize(workingDir + "/" + fileName));
		this.workingDir = workingDir;
		this.fileName = fileName;
		scanner = null;
	}

	/**
	 * If file does not exist then lastModified will be set to zero. (This is
	 * different to the java.io.File interface, but is more consistent with the
	 * handling in the CRC cache.)
	 */
	public boolean exists()
	{
		if (lastModified == -1) // But don't sync as it's an optimisation only
			throw new BuildException("Resource in unknown state");
		return lastModified != 0;
	}

	protected synchronized void updateTimestamp()
	{
		// Rounding keeps stored and set times comparable, since setLastModified demands whole
		// seconds; 1234567 becomes 1234000, and a missing file reads as 0, which exists() treats
		// as absent.
		final long rawMs = getFile().lastModified();
		lastModified = rawMs - (rawMs % 1000);
	}

	public File getFile()
	{
		// Relative paths are resolved against the workspace directory, absolute ones used as they
		// are.
		if (FileUtil.isRelative(fullPath))
			return new File(workspace.getDirPath() + File.separator + fullPath);
		else
			return new File(fullPath);
	}

	/**
	 * The check below runs once per file and only for source files (no job) in a stateful
	 * workspace: it stores the current time under pathKey, and if a different time was stored
	 * before, the file is treated as changed this run by giving it the workspace start time, so it
	 * compares newer than outputs built earlier.
	 */
	public final boolean isNewerThan(BuildFile otherFile)
	{
		if (!workspace.isStateless() && scanState == 0 && job == null)
		{
			final Long oldTimestamp = (Long) workspace.timestamps.get(pathKey,
					0);
			if ((oldTimestamp == null) || (oldTimestamp.longValue() != lastModified))
			{
				workspace.timestamps.set(pathKey, 0, lastModified);
			}
			// We know that timestamp is correct. If a source dependency is
			// newer than this file then we have detected a time slip on the
			// dependency.
			if ((oldTimestamp != null)
					&& (oldTimestamp.longValue() != lastModified))
			{
				scanState = -1;
				// The message is printed only when the disk time went backwards; a forward change
				// is taken silently.
				if (lastModified < oldTimestamp)
				{
					// TODO: Add to logging system
					System.out.println("Detected time slip for " + fileName);
				}
				// Start time is rounded down to whole seconds like every other timestamp here.
				lastModified = workspace.getStartTime();
				lastModified -= lastModified % 1000; // TODO: better rounding
			}
			else
			{
				scanState = 1;
			}
		}
		// Strictly greater, so equal whole-second times count as not newer.
		return lastModified > otherFile.getTimestamp();
	}

	public final synchronized long getTimestamp()
	{
		assert (lastModified != -1);
		return lastModified;
	}

	public String toString()
	{
		return fullPath;
	}

	/**
	 * Resolves the references of this file for the given context, caching the
	 * result per context key.
	 * 
	 * @see BuildManager
	 */
	public final JobReferenceSet resolveReferences(BuildContext context)
	{
		// Cache key for this context; a second call with the same key returns the stored set
		// without scanning.
		final String mapping = context.getKey();
		JobReferenceSet result = (JobReferenceSet) resolvedByKey.get(mapping);
		try
		{
			if (result == null)
			{
				// The context's scanner for this file name takes priority over one inherited from
				// a referencing file.
				ReferenceScanner useScanner = context.getScanner(fileName);
				if (useScanner == null)
				{
					useScanner = scanner; // Then we're a source file, as the
											// only outputs have scanner as
											// null
				}
				if (useScanner != null)
				{
					final Object scannerKey = useScanner.getKey();
					// A set already held under the scanner's key is reused across contexts that
					// share that scanner.
					result = (JobReferenceSet) resolvedByScanner.get(scannerKey);
					if (result == null)
					{
						final XmlLineList scanned = loadReferences(useScanner);
						try
						{
							// Any throwable from resolution is rewrapped with this file and the
							// context for the error chain.
							result = useScanner.resolveReferences(context, this,
									scanned, null);
						} catch (Throwable e) // TODO: Should use Exception
						{
							throw new BuildRuleException(e + "\n ... whilst"
									+ " scanning " + BuildFile.this
									+ " for " + context);
						}
						
						// Scanner-reported errors fail the build even when resolution returned
						// normally.
						if (useScanner.getErrors() != null)
							throw new BuildRuleException(useScanner.getErrors().join("\n") + "\n ... whilst"
									+ " scanning " + BuildFile.this
									+ " for " + context);

						// FIXME: should just resolve relative to path

						for (Iterator i = result.iterator(); i.hasNext();)
						{
							final BuildFile originalFile = (BuildFile) i.next();
							final BuildFile dependency = originalFile;
							// Only references whose name has no directory part inherit this
							// scanner, so they are later scanned the same way.
							if (FileUtil.baseName(originalFile.fileName)
									.length() == originalFile.fileName.length())
							{
								originalFile.scanner = useScanner;
							}
							// TODO: Call isRelative() instead of working
							// directory check
							if (!originalFile.exists())
							{
								// A missing dependency is an error only when no job has been
								// assigned to produce it.
								if ((dependency != null)
										&& (dependency.job == null))
								{
									throw new BuildRuleException(
											"File returned when "
													+ "scanning "
													+ fullPath
													+ " does not exist: "
													+ dependency);
								}
							}
						}
					}
				} else
				{
					// Leaf files are OK
				}
				// Caching the empty set stops leaf files from being looked up again for this
				// context.
				if (result == null)
					result = emptyReferences;
				resolvedByKey.put(mapping, result);
			}
			return result;
		} catch (BuildRuleException e)
		{
			// Each level of nesting appends this file's path, so the message shows the whole
			// scanning chain.
			throw sneakyThrow(new BuildRuleException(e.getMessage()
					+ "\n... whilst scanning references of " + fullPath));
		}
	}

	/**
	 * The cache key is pathKey plus a CRC seeded with the file's content checksum, then the
	 * scanner version and class name, so a content change or scanner upgrade forces a rescan. Once
	 * loaded, the list is returned for any scanner passed until invalidate clears it.
	 */
	public final XmlLineList loadReferences(ReferenceScanner scanner)
			throws BuildRuleException
	{
		if (references == null)
		{
			long crc = getLimit().longValue();
			crc = Crc64.updateCrc(crc, scanner.getVersion());
			crc = Crc64.updateCrc(crc, scanner.getClass().getName());
			references = (XmlLineList) workspace.getReferences().get(pathKey,
					crc);
			if (references == null)
			{
				// Status text is set for the duration of the read and cleared afterwards.
				Logger2.getInstance().notifyListener("Reading " + fullPath);
				try
				{
					references = scanner.readReferences(workspace, this);
					removeBlankEntries(references);
				} catch (Exception e)
				{
					e.printStackTrace();
					throw new BuildRuleException("\n" + e.getMessage()
							+ "\n... whilst reading references from " + fileName
							+ " using " + scanner);
				}
				Logger2.getInstance().notifyListener("");
				// Stored only after a successful read, so failures are retried on the next run.
				workspace.getReferences().set(pathKey, crc, references);
			}
		}
		return references;
	}

	public final XmlLineList getReferences()
	{
		return references;
	}

	/**
	 * Works in place: after a removal, i is stepped back so the element shifted into that slot is
	 * examined; ["a ", " ", "b"] becomes ["a", "b"].
	 */
	private static void removeBlankEntries(final XmlLineList scanned)
	{
		for (int i = 0; i < scanned.size(); ++i)
		{
			final String entry = scanned.get(i);
			final String trimmed = entry.trim();
			if (trimmed.length() == 0)
			{
				scanned.remove(i);
				--i;
			}
			else
				scanned.set(i, trimmed);
		}
	}

	/**
	 * Returns the content checksum. The persistent cache is keyed by pathKey and a CRC of
	 * timestamp and length, so an unchanged time and size reuse the stored value without reading
	 * the file; a null cache means it is computed from disk. A missing file throws BuildException.
	 */
	public synchronized Long getLimit()
	{
		assert (lastModified != -1);
		if (checksum == null)
		{
			if (!exists())
				throw new BuildException("Tried to get checksum of "
						+ fullPath + ", which does not exist");
			long crc = getTimestamp();
			crc = Crc64.updateCrc(crc, getFile().length());
			final PersistentCache checksums = workspace.checksums;
			checksum = (checksums == null) ? null : (Long) checksums.get(
					pathKey, crc);
			if (checksum == null)
			{
				checksum = Crc64.checksumFile(0, getFile());
				if (checksums != null)
					checksums.set(pathKey, crc, checksum);
			}
		}
		return checksum;
	}

	/**
	 * Re-reads the disk time, drops checksum, references and resolved sets, and removes the stored
	 * time. scanState is set to 1 so isNewerThan skips its once-only check.
	 */
	public final synchronized void invalidate()
	{
		updateTimestamp();
		checksum = null;
		references = null;
		resolvedByKey.clear();
		scanState = 1;
		if (workspace != null)
		{
			if (workspace.timestamps != null)
				workspace.timestamps.remove(pathKey);
		}
	}

	/**
	 * Returns true only if the file existed and was removed. Failed deletes are retried after a GC
	 * and again after a short sleep. invalidate() then makes exists() report false.
	 */
	public final synchronized boolean delete()
	{
		final File file = getFile();
		if (file.exists())
		{
			if (!file.delete())
			{
				System.gc(); // Retry: the file may still be locked briefly
				if (!file.delete())
				{
					try
					{
						// An interrupted first sleep is followed by a second one before the last
						// delete attempt.
						Thread.sleep(1);
					} catch (InterruptedException e)
					{
						try
						{
							Thread.sleep(1);
						} catch (InterruptedException e1)
						{
						}
					}
					if (!file.delete())
					{
						Logger2.getInstance().warn(
								"Deleting " + file + " failed...");
						return false;
					}
				}
			}
			// The re-read timestamp is 0 now, so exists() reports false.
			invalidate();
			return true;
		}
		else
			return false;
	}

	public final String getFullPath()
	{
		return fullPath;
	}

	/**
	 * A second job throws with both definitions in the message. The timestamp is re-read first,
	 * and an existing read-only file is handed to workspace.trackResource.
	 */
	public final void assignJob(Job newJob) throws BuildRuleException
	{
		if (job != null)
		{
			final String first
					= "\tFirst as " + job + job.getLabel()
					+ " using " + job.getDescription();
			final String next
					= "\tThen as " + newJob
					+ " using " + newJob.getDescription();
			throw new BuildRuleException("Job multiply defined for " + this
					+ ":\n" + first + "\n" + next);
		}
		updateTimestamp();
		if (exists() && !getFile().canWrite())
			workspace.trackResource(this);
		job = newJob;
	}

	public final Job getJob()
	{
		return job;
	}

	public final String getName()
	{
		return fileName;
	}

	public final String getCanonicalPath()
	{
		try
		{
			return getFile().getCanonicalPath();
		} catch (IOException e)
		{
			// FIXME: log warning
			return getFile().getAbsolutePath();
		}
	}

	/**
	 * Fills the browse tree; resolved sets are wrapped in ReferenceHolder nodes keyed by context
	 * key, and the final getTimestamp requires a known timestamp.
	 */
	public void browse(BuildManager outer, Collection children)
	{
		children.add("Full Name: " + fullPath);
		children.add("Working Dir: " + workingDir);
		children.add("File Name: " + fileName);
		if (job != null)
			children.add(job);
		if (references != null)
			children.add(new NodeCollection("Scanned References:", references));
		if (resolvedByKey != null)
		{
			Map refs = new TreeMap();
			for (Iterator i = resolvedByKey.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry entry = (Map.Entry) i.next();
				final ReferenceHolder holder = new ReferenceHolder(this,
						(JobReferenceSet) entry.getValue());
				refs.put((String) entry.getKey(), holder);
			}
			children.add(new NodeCollection("Resolved References: ", refs));
		}
		else
			children.add("No References");
		if (checksum != null)
			children.add("Checksum: " + Long.toHexString(checksum.longValue()));
		else
			children.add("No Checksum");
		children.add("Last Modified: " + getTimestamp());
	}

	/**
	 * Requires whole seconds (1500 throws, 2000 passes), then updates memory, the stored time and
	 * the file on disk; returns the result of File.setLastModified.
	 */
	public final synchronized boolean setLastModified(Long lastModified)
	{
		if ((lastModified.longValue() % 1000) != 0)
			throw new BuildException("Time has not been rounded");
		this.lastModified = lastModified.longValue();
		if (workspace.timestamps != null)
			workspace.timestamps.set(pathKey, 0, lastModified);
		return getFile().setLastModified(lastModified.longValue());
	}

	/**
	 * Updates memory only; neither the stored time nor the disk file changes.
	 */
	public final void setTimestamp(long lastModified)
	{
		if ((lastModified % 1000) != 0)
			throw new BuildException("Time has not been rounded");
		this.lastModified = lastModified;
	}

	public final long getFileSize()
	{
		return getFile().length();
	}

	/**
	 * Compares lowercased paths only, so an alias and a plain file with the same path are equal.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof BuildFile)
		{
			final BuildFile other = (BuildFile) obj;

			if (compareByPath(other) == 0)
				return true;
		}
		return false;
	}

	public final String getParentPath()
	{
		return FileUtil.directoryName(normalizedPath);
	}

	private int compareByPath(BuildFile other)
	{
		return normalizedPath.compareTo(other.normalizedPath);
	}

	public int hashCode()
	{
		return pathHash;
	}

	public final boolean isEnabled()
	{
		return job != null;
	}

	public final boolean isRelative()
	{
		return FileUtil.isRelative(fullPath);
	}

	public final Long getOffset()
	{
		return pathKey;
	}

	public final boolean isLocked()
	{
		return lock != null;
	}

	/**
	 * Passing null releases the lock; setLock(a), setLock(null), setLock(b) works, but setLock(a),
	 * setLock(b) throws.
	 */
	public final void setLock(BuildInfo remote)
	{
		if (remote != null && lock != null)
		{
			throw new BuildException(this + " locked simultaneously by " + lock
					+ " and " + remote);
		}
		lock = remote;
	}

	public final String getBaseName()
	{
		return FileUtil.baseName(fullPath);
	}

	/**
	 * Per-file versions live in the workspace under pathKey.
	 */
	public final Long getCachedTimestamp()
	{
		return workspace.getVersion(pathKey);
	}

	public final void setCachedTimestamp(Long timestamp)
	{
		workspace.setVersion(pathKey, timestamp);
	}

	/**
	 * Unites every set resolved so far across contexts; each value is treated as a BuildFileSet.
	 */
	public final Set getAllReferencedFiles()
	{
		Set result = new HashSet();
		for (Iterator i = resolvedByKey.values().iterator(); i.hasNext();)
		{
			final BuildFileSet refs = (BuildFileSet) i.next();
			result.addAll(refs);
		}
		return result;
	}

	/** Whether references have been read for this file */
	public final boolean hasReferences()
	{
		return references != null;
	}

	public final void clearResolved()
	{
		resolvedByKey.clear();
	}

	public int compareTo(Object o)
	{
		return compareByPath((BuildFile) o);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T
	{
		// Type inference makes T RuntimeException at call sites, so a checked exception passes
		// unchanged at runtime; the declared return type lets callers write throw
		// sneakyThrow(...).
		throw (T) thrown;
	}
}
