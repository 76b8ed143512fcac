/*
 * Pairs a workspace Resource for one file with the job id of the request that named it.
 * Construction looks the file up in the Workspace and creates it, along with its parent
 * directories, when it is absent. isSessionMatch then compares the resource's count with the job
 * id.
 */
package com.alvilia.imogen.slave;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.net.SocketFileReader;

public final class WorkerSlot {
    /**
     * Constructor.
     */
    public WorkerSlot(Workspace cache, SocketFileReader freq) {
        this(cache, freq.getFileName(), Long.valueOf(freq.getJobId()));
    }
    
    /**
     * Constructor.
     */
    public WorkerSlot(Workspace cache, String filename, Long jobId) {
        // Lookup and creation run as one step under the workspace's lock, so two slots built this
        // way for the same name share one resource.
        synchronized (cache) {
            this.entry = cache.getFile(filename);

            if (this.entry == null) {
                this.entry = cache.createFile(filename);
                // Parent directories are made only for a newly created entry.
                PathUtils.createDirectories(PathUtils.directoryName(this.entry.getCanonicalPath2()));
            }
        }

        this.jobId = jobId;
	}
	
	/**
	 * Indicate whether this entry is for the current job or an old one.
	 */
	public final boolean isSessionMatch() {
	    // A present entry matches when its count equals the job id, e.g. count 42 with job 42; an
	    // absent entry matches only job id -1.
	    if (this.entry.isPresent()) {
	    	return this.entry.getCount().longValue() == this.jobId.longValue();
	    }
	    else {
	    	return this.jobId.longValue() == -1;
	    }
	}
	
	public final Resource getEntry() {
		return this.entry;
	}
	
	public final Long getJobId() {
		return this.jobId;
	}

	@Override
	public final String toString() {
		StringBuilder sb;
		
		sb = new StringBuilder(64);
		sb.append(this.entry.getFullName());
		sb.append(" #");
		// Ids print in hex; for example, job 255 with count 16 gives "name #ff (10)", and the
		// count part appears only for a present entry.
		sb.append(Long.toHexString(this.jobId.longValue()));

		if (this.entry.isPresent()) {
			sb.append(" (");
			sb.append(Long.toHexString(this.entry.getCount().longValue()));
			sb.append(")");
		}

		return sb.toString();
	}

	private Resource entry;
	private final Long jobId;
}
