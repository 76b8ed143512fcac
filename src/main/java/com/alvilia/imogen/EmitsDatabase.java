package com.alvilia.imogen;

import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.SortedArrayMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores each job's emitted files, keyed first by configuration name and then by job key.
 */
public final class EmitsDatabase {
	private File file;
	private SortedArrayMap metadata;
	private boolean dirty;
	
	EmitsDatabase(File file) {
		this.file = file;
		this.metadata = new SortedArrayMap();
		this.dirty = false;
	}
	
	/**
	 * Serialize the entire database back to disk, if necessary
	 */
	public final synchronized void save() {
		if (this.dirty) {
			ObjectOutputStream out = null;
			FileOutputStream fs = null;
			try {
				fs = new FileOutputStream(this.file);
				out = new ObjectOutputStream(fs);
				out.writeObject(this.metadata);
				// Dirty is cleared only after a successful write, so a failed save is retried next
				// time.
				this.dirty = false;
			} catch (IOException e) {
				Logger2.getInstance().warn("Failed to save <emits> metadata: " + e);
			} finally {
				IoUtils.closeQuietly(out);
				IoUtils.closeQuietly(fs);
			}
		}
	}

	/**
	 * Load the database from disk, if possible.  A missing file leaves the
	 * database empty.
	 */
	public final synchronized void load() {
		ObjectInputStream in = null;
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(this.file);
			in = new ObjectInputStream(fs);
			// A missing file empties the map. Any other failure keeps the current contents and
			// only logs a warning.
			this.metadata = (SortedArrayMap)in.readObject();
			this.dirty = false;
		} catch (FileNotFoundException e) {
			// this will inevitably happen the first time imogen runs
			this.metadata.clear();
		} catch (final Exception e) { 
			Logger2.getInstance().warn("Failed to load <emits> metadata: " + e);
		} finally {
			IoUtils.closeQuietly(in);
			IoUtils.closeQuietly(fs);
		}
	}

	/**
	 * Update the database with the emitted files of the specified job.
	 */
	public final synchronized void update(final Job job) {
		final BuildContext context = job.getTarget();
		if (context != null) {
			final String configName = context.getConfiguration().getName();
			SortedArrayMap jobs = (SortedArrayMap)this.metadata.lookup(configName);
			if (jobs == null) {
				jobs = new SortedArrayMap();
				// Adding the empty per-configuration map alone is enough to mark the database dirty.
				this.metadata.insertEntry(configName, jobs);
				this.dirty = true;
			}
			final String key = job.getKey();
			final BuildFileSet oldentry = (BuildFileSet)jobs.lookup(key);
			final BuildFileSet newentry = job.getEmittedFiles();
			// Null or empty emits remove the stored entry. An equal set changes nothing and causes
			// no write.
			if (newentry == null || newentry.isEmpty()) {
				if (oldentry != null) {
					jobs.remove(key);
					this.dirty = true;
				}
			} else if (!newentry.equals(oldentry)) {
				jobs.insertEntry(key, newentry);
				this.dirty = true;
			}
		}
	}

	/**
	 * Return the cached <emits> data for the specified job, or null if none
	 * is stored for the job's current configuration.
	 */
	public final synchronized BuildFileSet lookup(final Job job) {
		// Unlike update, this assumes the job has a context.
		final String configName = job.getTarget().getConfiguration().getName();
		final SortedArrayMap jobs = (SortedArrayMap)this.metadata.lookup(configName);
		if (jobs == null) {
			return null;
		} else{
			final String key = job.getKey();
			return (BuildFileSet)jobs.lookup(key);
		}
	}
}
