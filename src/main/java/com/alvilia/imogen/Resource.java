package com.alvilia.imogen;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.SortedArraySet;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.exceptions.BuildException;
import com.alvilia.imogen.exceptions.WrappedBuildException;
import com.alvilia.imogen.scanners.ReferenceScanner;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.PersistentCache;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A resource is a file known to the workspace.
 */
public class Resource
    implements
		Metrics,
		Browsable,
		Comparable
{

    private Workspace workspace;

    private String workingDir;
	private String fileName;
    private String fullName;
	private Map	   resolvedReferences = new TreeMap();
	private Long checksum;
    private com.alvilia.imogen.scanners.ReferenceScanner	referenceScanner;

    private int       state;
    private long      lastModified = -1;
    private BuildJob  job;
    private String    normalizedName;
    private Long      nameKey;
    private int		  nameHash;
    private StringList		scannedReferences;
    private Worker    lock;

	/**
	 * Shared by every resource whose file has no scanner, so it must be treated as read-only.
	 */
	private static final SortedArraySet EMPTY = new SortedArraySet(Resource.class, 1);

    @SneakyThrows
    private Resource(
        String fullName
    )
    {
        super();

        // Only the key form is lowercased. The fullName field keeps the caller's case for file
        // access, while equality and hashing ignore case.
        fullName = fullName.toLowerCase();

        // Names must already use forward slashes and contain no "..". Any "..", even inside
        // "a..b", is rejected.
        if (fullName.indexOf('\\') >= 0)
        {
            throw new BuildException("Un-normalised filename '" + fullName + "'");
        }

        if (fullName.indexOf("..") >= 0)
        {
            throw new BuildException("Un-normalised filename '" + fullName + "'");
        }

        this.normalizedName = fullName;
		// The 64-bit CRC of the lowercased name keys the timestamp, checksum, reference and
		// version entries in the workspace.
		this.nameKey		= Crc64.updateString(0L, fullName);
        this.nameHash		= fullName.hashCode();
    }


	/**
	 * Construct a Resource (package-only access).
	 *
	 * @param workspace	the workspace
	 * @param fullName	the full name of the file
	 */
    Resource(
		final Workspace	workspace,
        final String	fullName
    )
    {
        this(fullName);

        this.workspace	= workspace;
        this.fullName	= fullName;

		// lastModified is -1 until read. A missing file reads as 0, which isPresent treats as
		// absent.
		updateTimestamp();
        
		if (this.fullName.equalsIgnoreCase("Utilities/Launcher/.imogen/Linux_Release/test.o"))
		{
			this.fullName += "";	
		}
    }


    /**
     * Construct a Resource from a working directory and a file name relative to it.
     *
     * @param workspace the workspace
     * @param workingDir the working directory that we interpret the file name relative to
     * @param fileName the file name
     */
    Resource(
        Workspace   workspace,
        String      workingDir,
        String      fileName
    )
    {
		// An empty or "/" working directory uses fileName alone, e.g. ("src", "a.c") gives
		// "src/a.c" and ("/", "a.c") gives "a.c".
		this(
			workspace,
			(
				(!workingDir.equals(""))	&&
				(!workingDir.equals("/"))
			) ? PathUtils.normalizePath(workingDir + "/" + fileName) :
				PathUtils.normalizePath(fileName)
		);

        this.workingDir			= workingDir;
        this.fileName			= fileName;
        this.referenceScanner	= null;
    }


    /**
     * Determine if the file the resource represents is present.
     *
     * @return <code>true</code> if the resource is present, <code>false</code> if not.
     */
    public boolean isPresent(
		// void
    )
    {
        // -1 means the timestamp was never read; 0 is File.lastModified for a missing file.
        if (this.lastModified == -1)
        {
			throw new WrappedBuildException("Resource in unknown state");
        }

        return this.lastModified != 0;
    }


	/**
	 * Update the resources timestamp (i.e. if the associated has changed without the
	 * resource needing to be invalidated);
	 */
	protected synchronized void updateTimestamp()
	{
		this.lastModified = getFile().lastModified();
	}


	/**
	 * Gets the associated file, created on each call.
	 * @return file
	 */
	public File getFile()
	{
		// Relative names resolve under the workspace path; a new File is built on every call.
		String	path = PathUtils.isRelative(fullName)
			? this.workspace.getWorkspacePath() + File.separator + fullName
			: fullName;

		return new File(path);
	}

    /**
     * Determine whether the resource is newer than the specified resource.
     *
     * @param other the other resource to check against
     *
     * @return <code>true</code> if the resource is newer than the other resource,
     * <code>false</code> if not.
     */
    public final boolean isNewerThan(
        Resource   other
    )
    {
		// state 0 means the time-slip check has not run, 1 means it ran and was consistent, and -1
		// means a slip was found. The check runs once, and only for files no job builds.
		if (this.state == 0)
		{
			if (this.job == null)
			{
				// Checks for time slip on resources not built by a job.
				Long	recorded = (Long)this.workspace.timestamps.get(this.nameKey, 0);
				// The recorded time is rewritten whenever it differs, so the next run compares
				// against this run's value.
				if (recorded == null || recorded.longValue() != this.lastModified)
				{
					this.workspace.timestamps.putChecked(this.nameKey, 0, this.lastModified);
				}

				if (recorded != null && recorded.longValue() != this.lastModified)
				{
					this.state = -1;

					// Only a backward change is printed, but any change counts as a slip.
					if (this.lastModified < recorded)
					{
						System.out.println("Detected time slip for " + this.fileName);
					}

					// A slipped file takes the workspace creation time, so it compares newer than
					// anything stamped before that time.
					this.lastModified = this.workspace.getCreationTime();
				}
				else
				{
					this.state = 1;
				}
			}
		}

        // Strictly greater: equal timestamps are not newer.
        return (this.lastModified > other.getTimestamp());
    }

    /**
     * Get the file's time stamp.
     *
     * @return the time stamp.
     */
    public final synchronized long getTimestamp(
        // void
    )
    {
        // Checked only when assertions are enabled.
        assert this.lastModified != -1;
		return this.lastModified;
    }


    /**
     * Get the file's name, fully qualified.
     *
     * @return the file name.
     */
    @Override public String toString(
        // void
    )
    {
        return this.fullName;
    }

	/**
     * Collect the references associated with this file, cached per output directory
     * of the context.
     *
     * @param context the job context used to resolve file names into resources.
     *
     * @return the referenced resources.
     */
    @SneakyThrows
    public final SortedArraySet resolve(
        ProjectContext	context
    )
    {
		// References are cached per output directory because resolution depends on the context.
		String			outputPath = context.getOutputDirectory();
	
		// Fetch the resolved references.
		SortedArraySet resources = (SortedArraySet)this.resolvedReferences.get(outputPath);
        if (resources == null)
        {
            ReferenceScanner	scanner;
			// A scanner from the context takes precedence over one inherited from a referencing
			// file.
			if ((scanner = context.getScanner(fileName)) == null)
			{
				scanner = referenceScanner;
			}
	
            if (scanner != null)
            {
                resources = (SortedArraySet)scanner.resolveReferences(context, this, getReferences(scanner));

                // Ensure that all referenced files exist or are built by a job.
                for (Iterator i = resources.iterator(); i.hasNext();)
                {
                    Resource	resource = (Resource)i.next();
                    // References without an extension inherit this scanner, so they are scanned
                    // the same way when they are resolved themselves.
                    if ((PathUtils.extensionOf(resource.fileName).length() == 0))
                    {
                        resource.referenceScanner = scanner;
                    }

                    // Every reference must exist on disk or be built by a job; otherwise the build
                    // fails here.
                    if ((!resource.isPresent()) && (resource.job == null))
                    {
                        throw new BuildException(
                            "File returned when scanning " + fullName + 
                            " does not exist: " + resource
                        );
                    }
                }
            }

            if (resources == null)
            {
				// Caching EMPTY means a file without a scanner is not looked up again for this
				// output directory.
				resources = EMPTY;
            }

			resolvedReferences.put(outputPath, resources);
        }

        return resources;
    }


    public final StringList getReferences(ReferenceScanner scanner)
		throws BuildException
	{
		if (this.scannedReferences == null)
		{
			// The key combines the content checksum, the scanner version and the scanner class
			// name, so a changed file or scanner misses the cache. getCount throws for a missing
			// file.
			long	key = Crc64.updateLong(getCount().longValue(), scanner.getVersion());
			key = Crc64.updateString(key, scanner.getClass().getName());
			// Lookup order is the in-memory field, then the persistent cache, then a real scan.
			this.scannedReferences = (StringList)this.workspace.getReferences().get(this.nameKey, key);

			if (this.scannedReferences == null)
			{
                com.alvilia.imogen.Logger2.getInstance().forward("Reading " + fullName);
                try {
                    this.scannedReferences = scanner.readReferences(this.workspace, this);

                    // Trim all reference strings, removing if they become blank
                    trimAll(this.scannedReferences);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including runtime ones, becomes a BuildException naming the
                    // file and the scanner.
                    throw new BuildException(e.getMessage() + "\n... whilst reading references from " + fileName + " using " + scanner);
                }
                com.alvilia.imogen.Logger2.getInstance().forward("");			

				// Stored after trimming, so cached and fresh results have the same form.
				this.workspace.getReferences().putChecked(this.nameKey, key, this.scannedReferences);
			}
		}

		return this.scannedReferences;
	}


	private static void trimAll(StringList references)
	{
		for (int i = 0; i < references.size(); i++)
		{
			String	value = (String)references.get(i);
			String	trimmed = value.trim();
			if (trimmed.length() == 0)
			{
				references.remove(i);
				// Steps back so the element shifted into this slot is not skipped, e.g. ["a", " ",
				// " b "] becomes ["a", "b"].
				i--;
			}
			else
			{
				references.set(i, trimmed);
			}
		}
	}


    /**
     * Returns the content checksum, computed at most once per resource until invalidate() clears
     * it.
     */
    public synchronized Long getCount(
    )
    {
        assert (this.lastModified != -1);

		if (this.checksum == null)
		{
			if (isPresent())
			{
				long		limit			= getTimestamp();
				// The key mixes the timestamp and the file size, so a change in either forces a
				// full rehash.
				long		key				= Crc64.updateLong(limit, getFile().length());
				PersistentCache	checksums = this.workspace.checksums;
				// With no checksum cache the file is hashed directly, but the result is still kept
				// in this.checksum.
				this.checksum = checksums == null ? null : (Long)checksums.get(this.nameKey, key);

				if (this.checksum == null)
				{
					this.checksum = Crc64.updateFile(0, getFile());
					if (checksums != null)
					{
						checksums.putChecked(this.nameKey, key, this.checksum);
					}
				}
			}
			else
			{
				// A checksum is only defined for a present file.
				throw new WrappedBuildException("Tried to get checksum of " + this.fullName + ", which does not exist");
			}
		}

        return this.checksum;
    }


    /**
     * Forces resouce to be reloaded/re-resolved.
     */
    public final synchronized void invalidate(
        // void
    )
    {
		// The timestamp is re-read first, then everything derived from the old content is dropped.
		updateTimestamp();

		// Clear checksum/references.
		this.checksum = null;
		this.resolvedReferences.clear();
		// Setting state to 1 skips the time-slip check on the next isNewerThan.
		this.state = 1;

		if (this.workspace != null)
        {
            // Remove the timestamp key from the workspace's timestamp cache, so that
            // no time slip is reported for it.
            this.workspace.timestamps.remove(this.nameKey);
        }
    }


    /**
     * Delete the underlying file that contains the resource, and invalidate the
	 * resources timestamp.
     *
     * @return <code>true</code> if the file has been deleted, or <code>false</code> if the file
     * cannot be deleted.
     */
    public final synchronized boolean delete(
        // void
    )
    {
		File file = getFile();
        if (file.exists())
        {
			// Up to three attempts: directly, after a garbage collection, and after a 1 ms sleep.
			boolean	deleted = file.delete();
            if (!deleted)
            {
                // Now try again after forcing a garbage collection.
                System.gc();
                deleted = file.delete();

                if (!deleted)
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        // Ignore.
						try
						{
							// An interrupt during the first sleep is swallowed and the sleep is
							// tried once more.
							Thread.sleep(1);
						}
        				catch (InterruptedException e2)
        				{
							// Ignore.
						}
                    }

                    if (!(deleted = file.delete()))
                    {
						System.out.println("Deleting " + file + " failed...");
                        return false;
                    }
                }
            }

            // After a deletion the timestamp reads 0, so isPresent becomes false.
            invalidate();
            return true;
        }

        // Also false when there was no file to delete.
        return false;
    }

    public final String getFullName(
        // void
    )
    {
        return fullName;
    }

    /**
     * Set the job that builds this resource, warning if one has already been set.
     *
     * @param job the job
     */
    public final void setJob(
        BuildJob    job
    )
    {
        // A second job is only warned about; the later job still replaces the first below.
        if (this.job != null)
        {
            StringBuilder	firstBuffer = new StringBuilder(256);
            firstBuffer.append("\tFirst as ").append(this.job)
                .append(this.job.getDescription())
                .append(" using ").append(this.job.getInputs());
            StringBuilder	secondBuffer = new StringBuilder(256);
            secondBuffer.append("\tThen as ").append(job)
                .append(job.getDescription())
                .append(" using ").append(job.getInputs());
            com.alvilia.imogen.Logger2.getInstance().warn(
                "Job multiply defined for " + this + ":\n"
                + firstBuffer.toString() + "\n"
                + secondBuffer.toString()
            );
        }
        else
        {
            // The timestamp is refreshed only when the first job is assigned.
            updateTimestamp();
            
            // If the resource exists but is read-only, register it with the workspace.
            if (isPresent() && !getFile().canWrite())
            {
                this.workspace.addFile(this);
            }
        }

        this.job = job;
    }

    public final BuildJob getJob(
		// void
    )
    {
        return this.job;
    }


    /**
     * Get the resource label.
     *
     * @return the resource label
     */
    public final String getLabel(
        // void
    )
    {
        return this.fileName;
    }

    public final String getCanonicalPath2(
        // void
    )
    {
        String	  path;

        try
        {
            path = this.getFile().getCanonicalPath();
        }
        catch (IOException e)
        {
            // Falls back to the absolute path when canonicalization fails.
            path = this.getFile().getAbsolutePath();
        }

        return path;
    }


    public void browse(
        BuildSession session,
        Collection   nodes
    )
    {
        nodes.add("Full Name: " + this.fullName);
        nodes.add("Working Dir: " + this.workingDir);
        nodes.add("File Name: " + this.fileName);

        if (this.job != null)
        {
            nodes.add(this.job);
        }

        if (this.scannedReferences != null)
        {
            nodes.add(new NamedCollection("Scanned References:", this.scannedReferences));
        }

        if (this.resolvedReferences != null)
        {
            nodes.add(new NamedCollection("Resolved References: ", this.resolvedReferences));
        }
        else
        {
            nodes.add("No References");
        }

        if (this.checksum != null)
        {
            nodes.add(
                "Checksum: " + Long.toHexString(
                    this.checksum.longValue()
                )
            );
        }
        else
        {
            nodes.add("No Checksum");
        }

        nodes.add(
            "Last Modified: " + this.getTimestamp()
        );
    }


    /**
     * Set the last modified time.
     *
     * @param time the time.
     */
    public final synchronized boolean setLastModifiedTime(
        final Long time
    )
    {
        // Memory and the persistent cache are updated before the file. A time of 0 for a file that
        // exists therefore throws, because isPresent then disagrees with the disk.
        this.lastModified = time.longValue();
        this.workspace.timestamps.putChecked(this.nameKey, 0, this.lastModified);

        // Verify that the resource's view of existence matches the file system.
        if (this.isPresent() != this.getFile().exists())
        {
			throw new WrappedBuildException(
				"Resource " + this.fullName + " is out of sync with the OS! " +
				"(Workspace thought it " + (isPresent() ?
					"existed but it doesn't" :
					"doesn't exist but it does") +
				")"
			);
        }
        // Returns whether the OS accepted the new time.
        return getFile().setLastModified(time.longValue());
    }


    public final void setTimestamp(
        final long time
    )
    {
        // Unlike setLastModifiedTime, this touches neither the disk nor the timestamp cache.
        this.lastModified = time;
    }


    public final long getSize(
        // void
    )
    {
        return getFile().length();
    }


    public boolean equals(
        final Object o
    )
    {
        if (!(o instanceof Resource))
        {
            return false;
        }
            
        // Equality ignores case because the names are lowercased, e.g. "Src/A.c" equals "src/a.c".
        return this.compareNames((Resource)o) == 0;
    }

    /**
      * Returns the parent path, without the file name, i.e. Foo/Bar/filename.txt will
      * return Foo/Bar.
      */
     public final String getParentPath(
         // void
     )
     {
         return PathUtils.encodePath(this.normalizedName);
     }

    private int compareNames(
        final Resource resource
    )
    {
        return this.normalizedName.compareTo(resource.normalizedName);
    }


    public int hashCode(
        // void
    )
    {
        // Precomputed from the same lowercased name, so it stays consistent with equals.
        return nameHash;
    }

    public final boolean isEnabled()
    {
        return this.job != null;
    }

    public final boolean isAbsolute()
    {
        return PathUtils.isRelative(fullName);
    }


	/**
	 * Get the resource limit.
	 * @return limit key
	 */
	public final Long getLimit()
	{
		return this.nameKey;
	}


    /**
     * Determine if we're locked.
     *
     * @return isLocked
     */
    public final boolean isLocked()
    {
        return this.lock != null;
    }

    /**
     * Lock/unlock ourself.
     *
     * @param worker the worker we're locked to (if non-null), or
     * unlocked (if worker is null).
     */
    public final void lock(
        final Worker    worker
    )
    {
        // Locking an already-locked resource throws; passing null always unlocks.
        if (worker != null && this.lock != null)
        {
            throw new WrappedBuildException(
                this + " locked simultaneously by " + this.lock + " and " + worker);
        }

        this.lock = worker;
    }


    /**
     * Describe our contents.
     *
     * @return our description.
     */
    public final String describe()
    {
        return PathUtils.directoryWithSlash(this.fullName);
    }


	/**
	 * Gets the stored checksum
	 * 
	 * @return cached checksum
	 */
	public final Long getCachedChecksum()
	{
		return this.workspace.getVersion(this.nameKey);
	}


	/**
	 * Sets the cached checksum
	 */
	public final void setCachedChecksum(
		Long	version
	)
	{
		this.workspace.setVersion(this.nameKey, version);
	}


	/**
	 * Gets all resolved references of a resource in any order.
	 * @return set of all resolved references.
	 */
	public final Set getAllReferences()
	{
		// Merges the references from every output directory, keeping duplicates once.
		Set	resources = new HashSet();
		for (Iterator	i = this.resolvedReferences.values().iterator(); i.hasNext();)
		{
			resources.addAll((SortedArraySet)i.next());
		}

		return resources;
	}
    /**
     * Compare with another resource.
     */
    public int compareTo(
        Object other
    ){
        Resource    that    = (Resource)other;
        int         result    = this.compareNames(that);

        return result;
    }

}
