/*
 * Abstract base for one job in a build dependency graph. Each job lazily creates a set of
 * dependents and a set of upstream jobs; attachToUpstream fills the reverse edges by adding the
 * job to each upstream job's dependees list. Build need is kept as a TriState plus a reason
 * string, which isUpToDate, the mark methods and setBuilding change. getStatus derives the job's
 * state from the stored result and the building flag. Identity and ordering both use the
 * per-instance id, which also keys the build timings stored in a non-stateless workspace.
 */
package com.alvilia.imogen.builder.job2;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Environment;
import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.SendPolicy;
import com.alvilia.imogen.ThreadMode;
import com.alvilia.imogen.TriState;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.LocalWorker;
import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.util.BuildFileSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BuildJob implements Browsable, Comparable
{
	/**
	 * Taken from the shared atomic counter, so each instance gets a distinct id; the counter
	 * starts at 1 and is incremented before use, so the first job gets 2.
	 */
	private int instanceId = idCounter.incrementAndGet();

	protected String      name;
	protected JobGroup    report;
	protected boolean     enabled;
	protected TtyMode     outputMode;
	protected long        timestamp;
	protected SendPolicy  config;
	protected ThreadMode  threadMode;
	protected int         priority;
	protected BuildFileSet   dependents;
	protected BuildFileSet   upstream;
	/**
	 * Reverse edges: jobs that added themselves here through their own attachToUpstream.
	 */
	protected List           dependees;
	/**
	 * TRUE means a build is required and reason normally says why, FALSE means not required,
	 * UNKNOWN means not yet decided.
	 */
	protected TriState       buildStatus = TriState.UNKNOWN;
	protected String         reason;
	/**
	 * Filled from reason on the first getCachedReason call that finds it null; after that, changes
	 * to reason no longer show through it.
	 */
	private String         cachedReason;
	private CommandResult  result;
	protected boolean        building    = false;
	protected boolean        calculatingVersion;
	private int            sequence;
	private WorkerInfo     context;
	private long           buildTime;

	static
	{
		Collections.unmodifiableSet( new TreeSet() );
	}

	private static AtomicInteger idCounter = new AtomicInteger( 1 );
	
	public final void setName( String name )
	{
		this.name = name;
	}
	
	public final String getName()
	{
		return this.name;
	}

	/**
	 * The instance id; it names the job's debug recording.
	 */
	public final int getId()
	{
		return this.instanceId;
	}

	// ===============================================================================================

	public BuildJob()
	{
		this.dependees = new LinkedList();
		this.sequence = 0;
	}

	/**
	 * The upstream set must be complete before this runs, because jobs added to it later are not
	 * registered. A second call adds this job again, since dependees is a list.
	 */
	public final void attachToUpstream()
	{
		for (BuildJob upstream: (Iterable<BuildJob>) this.getUpstreamSet())
			upstream.dependees.add( this );
	}

	/**
	 * Removes one occurrence from each upstream job's dependees, matched by equals, that is by
	 * instance id.
	 */
	public final void detachFromUpstream()
	{
		for (BuildJob upstream: (Iterable<BuildJob>) this.getUpstreamSet())
			upstream.dependees.remove( this );
	}

	public final Collection getDependees()    { return dependees; }
	public final boolean    hasDependees()    { return !this.dependees.isEmpty(); }

	public abstract boolean isUpToDate( BuildManager manager );

	public final boolean isSkipped()
	{
		return false;
	}

	public final void setReport( JobGroup report )
	{
		this.report = report;
	}

	public final JobGroup getReport()
	{
		return this.report;
	}

	/**
	 * The first file is passed as the file and the second as the source, so for (a, b) the reason
	 * reads "b (...) is newer than a (...)".
	 */
	final void markNewerThan( BuildFile newer, BuildFile older )
	{
		recordNewerReason( newer.toString(), newer.getTimestamp(), older );
	}
	
	/**
	 * Example: source lib.o stamped 1000 and file app stamped 500 give "lib.o (1000 - <date>) is
	 * newer than app (500 - <date>)", and the status becomes TRUE.
	 */
	final void recordNewerReason( String file, long fileTimestamp, BuildFile source )
	{
		String reason = source + " ("    + formatTimestamp( source.getTimestamp() )
				+ ") is newer than " + file
				+ " ("             + formatTimestamp( fileTimestamp ) + ")";

		this.reason      = reason;
		this.buildStatus = TriState.TRUE;
	}

	/**
	 * Raw milliseconds followed by Date.toString in the default time zone.
	 */
	private static String formatTimestamp( long time )
	{
		return new StringBuilder().append( Long.toString(time) ).append( " - " ).append( new Date(time) ).toString();
	}

	public final void forceBuild( boolean recursive )
	{
		this.buildStatus = TriState.TRUE;
	}

	public final void resetReason()
	{
		this.reason      = null;
		this.buildStatus = TriState.UNKNOWN;
	}

	public final void markNotRequired()
	{
		this.reason      = null;
		this.buildStatus = TriState.FALSE;
	}

	// ===============================================================================================

	public boolean needsBuild( BuildManager manager, BuildInfo info )
	{
		// Returns false once any dependent reports isUpToDate true, and true when none does,
		// including when there are no dependents.
		if (findStaleDependee( manager ) != null)
			return false;
		return true;
	}

	// ===============================================================================================

	// returns the first dependent whose isUpToDate check passes
	public final BuildJob findStaleDependee( BuildManager manager )
	{
		// getDependents creates the set if it is absent, so the loop never sees null; dependents
		// after the first match are not checked.
		for ( BuildJob dependent : (Iterable<BuildJob>) this.getDependents() )
		if ( dependent.isUpToDate( manager ) )
		return dependent;

		return null;
	}

	public final void markStatusUnknown()
	{
		this.buildStatus = TriState.UNKNOWN;
	}

	public final void markStatusUnknownAgain()
	{
		this.buildStatus = TriState.UNKNOWN;
	}

	// ===============================================================================================

	public void browse( BuildManager manager, Collection children )
	{
		// Reads the field directly, so a set that was never created shows as "No Dependent Jobs";
		// the copy into a TreeSet lists jobs in instance-id order.
		if ( this.dependents != null )
			children.add( new NodeCollection( "Dependent Jobs", new TreeSet<BuildJob>( this.dependents ) ) );
		else
			children.add( "No Dependent Jobs" );

		children.add( new NodeCollection( "Dependees", this.dependees ) );

		// The return value is ignored; what is shown is buildStatus and reason as they stand after
		// the call.
		this.isUpToDate( manager );

		if ( this.buildStatus == TriState.TRUE )
			children.add( "Build Required: " + this.reason );
		else if ( this.buildStatus == TriState.FALSE )
			children.add( "Build Required: No" );
		else
			children.add( "Build Required: Unknown" );
	}

	public final SendPolicy getConfig()
	{
		return config;
	}

	public final void setConfig( SendPolicy config )
	{
		this.config = config;
	}

	/**
	 * Synchronized together with isBuilding so that getStatus reads the flag under the same lock.
	 * Starting a build sets the status to TRUE; stopping sets it to UNKNOWN.
	 */
	public final synchronized void setBuilding( boolean isBuilding )
	{
		if ( isBuilding )
		{
			buildStatus = TriState.TRUE;
		}
		else
		{
			buildStatus = TriState.UNKNOWN;
		}
		this.building = isBuilding;
	}

	private synchronized boolean isBuilding()
	{
		return building;
	}

	public void onPrepare( Workspace workspace )
	{
	}

	private int compareInstanceId( BuildJob other )
	{
		// Negative, zero or positive as this job has a lower, equal or higher id; zero only for
		// the same instance id.
		return this.instanceId - other.instanceId;
	}

	@Override
	public boolean equals( Object object )
	{
		if ( object == null || !(object instanceof BuildJob) )
			return false;
		// Equality uses the same key as compareTo, so sorted sets and list removal agree on which
		// job is which.
		return compareInstanceId( (BuildJob) object ) == 0;
	}
	
	public final long getTimestamp()
	{
		return this.timestamp;
	}

	public final ThreadMode getThreadMode()
	{
		return this.threadMode;
	}

	public final boolean isEnabled()
	{
		return this.enabled;
	}

	public final void setReason( String reason )
	{
		this.reason = reason;
	}

	public final String getReason()
	{
		return this.reason;
	}

	public final void setContext( WorkerInfo info )
	{
		this.context = info;
	}

	public final WorkerInfo getContext()
	{
		return this.context;
	}

	public final void setResult( CommandResult result )
	{
		this.result = result;
	}

	public final CommandResult getResult()
	{
		return this.result;
	}

	public final TtyMode getOutputMode()
	{
		return this.outputMode;
	}

	public final int getPriority()
	{
		return this.priority;
	}

	public final int getSequence()
	{
		return sequence;
	}

	public final void setSequence( int seq )
	{
		sequence = seq;
	}

	public final String getCachedReason()
	{
		if (this.cachedReason == null)
			this.cachedReason = this.reason;
		return this.cachedReason;
	}

	public final JobState getStatus()
	{
		JobState status;

		// A stored result takes precedence: Failed or Succeeded by result.failed(). Without a
		// result the job is Building while the flag is set, and Waiting otherwise.
		if (result != null)
		{
			if (result.failed())
				status = JobState.Failed;
			else
				status = JobState.Succeeded;
		}
		else
		if (this.isBuilding())
			status = JobState.Building;
		else
			status = JobState.Waiting;
		return status;
	}

	public abstract CommandResult createResult( LocalWorker localWorker, BuildManager buildManager );
	
	public void onStart() {}

	public void onFinish( Workspace workspace ) {}

	public abstract boolean isRequired();

	public BuildFileSet getDependents()
	{
		// The class-wide lock lets concurrent first calls on any job create only one set; the
		// field is returned outside the lock.
		synchronized ( BuildJob.class )
		{
			if ( dependents == null )
			{
				dependents = new BuildFileSet( BuildJob.class );
			}
		}
		return dependents;
	}

	public BuildFileSet getUpstreamSet()
	{
		synchronized ( BuildJob.class )
		{
			if ( upstream == null )
			{
				upstream = new BuildFileSet( BuildJob.class );
			}
		}
		return upstream;
	}

	public void onStop() {}

	public Environment getToolEnvironment()
	{
		return Environment.LOCAL;
	}

	public String getLabel()
	{
		return "";
	}

	public abstract String getDescription();

	public void onTargetPrepared( BuildInfo info ) {}

	public final long getBuildTime()
	{
		return buildTime;
	}

	/**
	 * The time is also stored in the workspace under the instance id, as a Long, unless the
	 * workspace is stateless.
	 */
	public final void recordBuildTime( long timeUsed, Workspace workspace )
	{
		buildTime = timeUsed;
		if ( !workspace.isStateless() )
		{
			workspace.setTiming( Long.valueOf( this.instanceId ), Long.valueOf( timeUsed ) );
		}
	}

	public final Long loadStoredTime( Workspace workspace )
	{
		// A stateless workspace always yields null; otherwise the value is read under the same key
		// that recordBuildTime writes.
		if ( !workspace.isStateless() )
		{
			return workspace.getTiming( Long.valueOf( this.instanceId ) );
		}
		return null;
	}

	public abstract String getKey();
	
	/**
	 * Unlike clearState, this also returns the build need to UNKNOWN; reason is kept in both.
	 */
	public void resetState()
	{	
		this.buildStatus = TriState.UNKNOWN;
		clearState();
	}
	
	public final void clearState()
	{
		// Afterward getStatus reports Waiting, because result is null and building is false.
		// building is written here without the lock that setBuilding takes.
		building   = false;
		result     = null;
		sequence   = 0;
		context    = null;
		buildTime  = 0;
	}
	
	public int compareTo( Object object )
	{  	
		return compareInstanceId( (BuildJob) object );
  	}

	public void verify( BuildManager manager ) throws BuildRuleException
	{
	}
	
	public final String describeTarget(BuildInfo info)
	{	
		// With SINGLE_THREAD the target is named by the worker host's short name; otherwise by the
		// build info's own name.
		return (threadMode == ThreadMode.SINGLE_THREAD)?	
					info.getWorker().getHost().getShortName() 
				:	info.getName();
	}
}
