/*
 * Tries to satisfy a job from the remote cache instead of building it. The constructor computes
 * the target's version once so that an error surfaces as a BuildRuleException. createResult then
 * either accepts the outputs already present or restores them over a borrowed connection. In both
 * cases it marks the target complete in the registry's cache. The buildStatus flag starts TRUE and
 * only onPrepare clears it, which decides what isUpToDate reports.
 */
package com.alvilia.imogen.builder.job2;

import com.alvilia.imogen.Environment;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.ThreadMode;
import com.alvilia.imogen.TriState;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.BuildStatistics;
import com.alvilia.imogen.builder.ImogenConnection;
import com.alvilia.imogen.builder.RemoteCache;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job.CacheCheckJob;
import com.alvilia.imogen.builder.remote.LocalWorker;
import com.alvilia.imogen.error.BuildRuleException;

import java.io.IOException;
import java.util.Collection;

public class CacheFetchJob extends BaseJob {


	/**
	 * Shared Tool settings, configured once when the class loads.
	 */
	private static final Tool template = new Tool();
	
	static {
		template.setRule(Environment.LOCAL);
		template.setName("Cache Fetcher");
		template.setTargetTypes(TargetTypes.DEFAULT);
		template.setThreading(ThreadMode.SINGLE_THREAD);
		template.setSetup(TtyMode.Report);
	}
	
	private Job target;
	private CacheCheckJob registry;
	
	public CacheFetchJob(Job target, CacheCheckJob registry) throws BuildRuleException {
		this.target = target;
		this.registry = registry;
		this.name = "Checking Cache: " + target.getName();
		this.buildStatus = TriState.TRUE;
		try {
			// The result is discarded; the call only makes version errors show up at construction.
			target.getVersion();
		}
		catch(Exception eX) {
			throw new BuildRuleException("Error calculating the version of " + target.getName() + ":\n" + eX.getMessage());
		}
	}
	
	
	@Override
	public final CommandResult createResult(LocalWorker connector, BuildManager build) {
		boolean inRemoteCache;
		// Locks on the class, so version comparisons never run in parallel across fetch jobs.
		synchronized (CacheFetchJob.class) {
			try {
				inRemoteCache = target.versionsMatch(build);
			} catch (Exception e) {
				return new CommandResult(e, 2006);
			}
		}
		
		if(inRemoteCache) {
			registry.getCache().complete(target);
		}
		else {
			ImogenConnection connection = RemoteCache.getInstance().borrowConnection();	
			try {
				// Completion, metadata and reload happen only when restoreOutputs reports that
				// outputs were copied.
				boolean copied = target.restoreOutputs(build, connection);
				if(copied) {
					
					registry.getCache().complete(target);
					
					if(build.getOptions().isStoreJobMetadata()) {
						build.getContext().writeJobMetadata(target, "fetched from " + connection.getAddress().getHostName());
					}
					if(build.getOptions().isReload() && target.hasCommandGroup()) {
						// reload the details of the fetched job
						target.reload(build);
					}
				}	
				BuildStatistics.instance.recordResult(copied);
			}
			catch(Exception eX) {
				// Fetch failures are only logged, and the method still returns OK, so a miss never
				// fails this job.
				Logger2.getInstance().warn("Checking cache failed: " + eX);
			}
			finally {
				RemoteCache.getInstance().returnConnection(connection);
			}
		}
		return CommandResult.OK;
	}
	
	
	
	@Override
	public final void onPrepare(Workspace workspace) {
		this.buildStatus = TriState.FALSE;
	}


	@Override
	public final boolean isUpToDate(BuildManager manager) {
		// True only until onPrepare runs.
		if(this.buildStatus == TriState.TRUE)
			return true;
		return false;
	}

	@Override
	public final boolean isRequired() {
		return true;
	}

	@Override
	public final String getDescription() {
		return "Fetching Jobs";
	}

	@Override
	public final String getKey() {
		return this.name;
	}
	
	@Override
	public void browse(BuildManager manager, Collection nodes) {
		super.browse(manager, nodes);
		// Also lists the target job as a child node when browsing.
		nodes.add(target);
	}	
	
}
