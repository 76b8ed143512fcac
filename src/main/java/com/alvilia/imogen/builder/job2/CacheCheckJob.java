/*
 * Checks whether a job's outputs still match what was recorded when this check was built. The
 * constructor records each output entry's id, keyed by its file. Later, createResult borrows a
 * remote cache connection and compares each output's current id with that recorded value. On the
 * first mismatch, it writes the cached copy beside the file for inspection and reports the
 * difference.
 */
package com.alvilia.imogen.builder.job2;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.ImogenConnection;
import com.alvilia.imogen.builder.RemoteCache;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.remote.LocalWorker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CacheCheckJob extends BaseJob {
	
	
	
	private Job target;
	/**
	 * Output file to id as read in the constructor; if two entries share a file, the later id
	 * wins.
	 */
	private Map<BuildFile, Long> stamps;
	private Set<BuildFile> keys;
	
	public CacheCheckJob(Job target) {
		this.target = target;
		this.stamps = new HashMap<BuildFile, Long>();
		this.keys = new HashSet<BuildFile>();
		for(ConfigEntry entry : (List<ConfigEntry>)target.getOutputList()) {
			BuildFile key = entry.getSetting();
			keys.add(key);
			stamps.put(key, entry.getId());
		}
		
	}
	

	
	@Override
	public final CommandResult createResult(LocalWorker session, BuildManager build) {
		// Returned in the finally block so every exit, including the early returns, gives the
		// connection back.
		ImogenConnection connection = RemoteCache.getInstance().borrowConnection();
		try {
			for(ConfigEntry entry : (List<ConfigEntry>)target.getOutputList()) {
				Long stamp = stamps.get(entry.getSetting());
				// Outputs with no recorded id are skipped rather than treated as mismatches.
				if(stamp == null) {
					continue;
				}
				
				Long version = entry.getId();
				if(!version.equals(stamp)) {
					
					// For an output at /out/a.o, the cached copy goes to /out/a.o.cached.
					File diff = new File(entry.getSetting().getCanonicalPath() + ".cached");
					
					try {
						connection.decompressTo(entry.getSetting(), target.getVersion(), diff);
					} catch (IOException e) {
						return new CommandResult(2005, "Cache dropped whilst checking:" + e);
					}
					return new CommandResult(4001, entry.getTitle()
							+ "(" + version + ") differs from cache (" + stamp + ", see " + diff + "). Built using "
							+ target.getDescription());
				}
			}
			return CommandResult.OK;
		} finally {
			RemoteCache.getInstance().returnConnection(connection);
		}
		

		
	}



	@Override
	public final boolean isUpToDate(BuildManager manager) {
		// Never reports itself up to date, so the check runs on every build.
		return false;
	}

	@Override
	public final boolean isRequired() {
		return true;
	}

	@Override
	public final String getDescription() {
		return "Checking Cache Jobs";
	}

	@Override
	public final String getKey() {
		return "Check Cache for " + target.getName() + " outputs";
	}	
	
	
}
