/*
 * Tracks the slave's lifecycle as a SlaveState and decides how to react to client build requests
 * and to pause, sleep, wake, disable, restart, close, start and build-finished events. Each event
 * handler holds a shared lock and switches on the current state. Transitional states such as
 * Pausing, Sleeping, Disabling, Switching, Restarting and Closing are resolved later by
 * onBuildFinished, or, for a Closing set during startup, by onStart. A Ready request that passes
 * every check starts a WorkerMonitor and moves to Working; refused requests get an excuse through
 * sendExcuse, and every state change notifies observers.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.VersionUtil;
import com.alvilia.imogen.FileRequirement;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.coordinator.SlaveStatus;
import com.alvilia.imogen.discovery.FlaggedMessage;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.slave.net.CoordinatorConnection;
import com.alvilia.imogen.utils.CrashReporter;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.util.Formats;
import com.alvilia.util.XmlLineList;

import java.io.IOException;
import java.util.Observable;

public class SlaveStateMachine extends Observable
{
	private static org.apache.log4j.Logger  log;
	Slave                    slave;
	/**
	 * Created by handleRequest when a build starts and set to null at the top of onBuildFinished;
	 * the Working-state handlers call pauseWorkers on it.
	 */
	private WorkerMonitor    workerMonitor;
	/**
	 * Remembers a sleep request across other transitions so that re-enabling from Disabled or
	 * Paused lands in Asleep instead of Ready; onWake clears it.
	 */
	private boolean          sleepRequested;
	private SlaveState       state;
    /**
     * A flagged request from another client that arrived during a coordinator build, held while
     * Switching and replayed by onBuildFinished.
     */
    private FlaggedMessage   pendingClient;
    /**
     * Every event handler synchronizes on this; the is- and get- queries read state without it.
     */
    private Object           lock = new Object();

	public SlaveStateMachine(Slave slave)
	{
	    this.slave = slave;
		this.state = SlaveState.Initialising;
	}


	private void setState(SlaveState state)
	{
	    // The anomaly is only reported; the transition to Ready still goes ahead.
	    if (state == SlaveState.Ready && workerMonitor != null)
	    {
	        CrashReporter.reportError(new BuildException("Changed state to Ready but workermonitor not null!"), null);
	        log.warn("Changed state to Ready but workermonitor not null");
	        log.warn("Invoked from " + Formats.formatStackTraceFrom(Thread.currentThread().getStackTrace(), "com.alvilia.imogen.slave.Status.setMode"));
	    }

		// Transitions into shutdown-like states are logged at info with the calling stack so the
		// requester can be traced; all others go to debug.
		if (state == SlaveState.Closing ||  state == SlaveState.Restarting || state == SlaveState.Pausing || state == SlaveState.Disabling)
		{
			log.info("State: " + this.state + " -> " + state);
			log.info("Invoked from " + Formats.formatStackTraceFrom(Thread.currentThread().getStackTrace(), "com.alvilia.imogen.slave.Status.setMode"));
		}
		else
		{
			log.debug("State: " + this.state + " -> " + state);
		}

        // With this option set, every transition, whatever the target state, calls launch on the
        // CompilerLocator.
        if (this.slave.getOptions().isKickSnClm())
        {
            CompilerLocator.getInstance().launch();
        }

		this.state = state;
        setChanged();
        notifyObservers();
	}


    /**
     * Handle a request from a client computer asking to use us as a slave
     * 
     * @param request
     */
    public final void handleRequest(FlaggedMessage request)
    {
    	synchronized (lock)
    	{
		    switch (state)
		    {
		        case Initialising:
		        {
		            // Silently ignore any requests until we've finished starting up
		            break;
		        }
                case Ready:
                {
                    // While a coordinator link exists, only requests with the flag set go on to
                    // the checks below.
                    if (slave.getCoordinatorLink() != null && !request.getFlag())
                    {
                        sendExcuse(request, "Using coordinator");
                        break;
                    }

                    // The checks run in order, disk, memory, load, idle, locality, then body, and
                    // the first failure decides the excuse; only low disk also calls
                    // disableWithReason.
                    if (!this.slave.hasFreeDisk())
                    {
                        sendExcuse(request, "Insufficient disk space");
                        slave.disableWithReason("Insufficient disk space (require " +
                                this.slave.getOptions().getMinimumFreeDiskSpaceMB() + "MB, have " +
                                this.slave.getFreeDiskSpaceMB() + "MB");
                    }
                    else if (!this.slave.hasEnoughMemory())
                    {
                        sendExcuse(request, "Insufficient free memory (" + this.slave
                                .getFreeMemoryMB() + "MB free RAM, require " + this.slave
                                .getOptions().getMinimumFreeMemoryMB() + "MB)");
                    }
                    else if (this.slave.isOverloaded())
                    {
                        sendExcuse(request, "Machine is busy (CPU " + this.slave
                                .getLoadPercent() + "% loaded, maximum is " + this.slave
                                .getOptions().getMaxLoadPercent() + "%)");
                    }
                    else if (this.slave.getOptions().isWaitIdle() && !this.slave
                            .isIdle())
                    {
                        sendExcuse(request, "Not idle");
                    }
                    else if (Network.isLocalAddress(request.getSender())
                            != GlobalOptions.getInstance().isLocal())
                    {
                        sendExcuse(request, "Local set");
                    }
                    else if (this.slave.getOptions().isWaitIdle() && !this.slave
                            .isIdle())
                    {
                        sendExcuse(request, "Not idle");
                    }
                    else if (request.body == null)
                    {
                        sendExcuse(request, "No parameters in message");
                    }
                    else
                    {
                        // From here on the request body is a serialized StringMap carrying team,
                        // min-version, workspace, toolsets and port.
                        StringMap params = StringMap.deserialize(request.body);

                        String team = (String)params.get("team");
                        if (team == null)
                        {
                            sendExcuse(request, "No team specified");
                            break;
                        }

                        String minVersion = params.getString("min-version", "");
                        // A request without min-version passes an empty string to the version
                        // comparison.
                        if (!VersionUtil.isVersionAtMost(minVersion, BuildInfo.VERSION))
                        {
                            sendExcuse(request, "Imogen version required is " + minVersion + ", "
                                + "this is " + BuildInfo.VERSION);
                            break;
                        }

                        // A slave configured with zero or fewer workers refuses every request that
                        // reaches this point.
                        if (this.slave.getOptions().getNumWorkers() <= 0)
                        {
                            sendExcuse(request, "Num workers = " + this.slave.getOptions()
                                    .getNumWorkers());
                        }
                        else if (!this.slave.getTeam().matches(team))
                        {
                            // A hit count above one switches the wording to list the several teams
                            // the slave accepts.
                            if (this.slave.getTeam().getHitCount() > 1)
                            {
                                sendExcuse(request, "Wrong team, '" + team + "' - " +
                                        "should be one of " + this.slave.getTeam());
                            }
                            else
                            {
                                sendExcuse(request, "Wrong team, '" + team +
                                        "' - should be " + this.slave.getTeam());
                            }
                        }
                        else
                        {
                            String workspace = (String)params.get("workspace");
                            if (workspace == null)
                            {
                                sendExcuse(request, "No workspace specified");
                            }
                            else
                            {
                                // On non-Windows platforms a workspace under six characters is
                                // refused; Windows applies no length limit here.
                                if (!Platform.isWin32() && workspace.length() < 6)
                                {
                                    sendExcuse(request, "The path " + workspace +
                                            " is too small for " + Platform.getPlatformName());
                                }
                                else
                                {
                                    // Check which of the toolsets the client
                                    // wants to use are installed here
                                    XmlLineList problems = new XmlLineList();
                                    // Each entry toolset.0, toolset.1 and so on is itself a
                                    // serialized map; the loop reads keys 0 to size - 1, so the
                                    // indices must be consecutive from 0.
                                    StringMap toolsets = StringMap
                                            .deserialize((String)params
                                                    .get("toolsets"));
                                    StringMap installed = new StringMap();
                                    for (int i = 0; i < toolsets.size(); ++i)
                                    {
                                        StringMap tool = StringMap
                                                .deserialize((String)toolsets
                                                        .get("toolset." + i));
                                        String name = (String)tool.get("name");
                                        try
                                        {
                                            FileRequirement requirement = new FileRequirement(
                                                    tool);
                                            // A matching checksum marks the toolset name as
                                            // installed; a mismatch records the requirement's
                                            // reason in problems for the client.
                                            if (requirement.checksumsMatch())
                                            {
                                                installed.put(name, "true");
                                                log.error("Tool-set '" + name
                                                        + "' is installed");
                                            }
                                            else
                                            {
                                                String reason = requirement
                                                        .getErrorMessage();
                                                problems.add(name
                                                        + " is not installed ("
                                                        + reason + ")");
                                                log
                                                        .error("Tool-set '"
                                                                + name
                                                                + "' is not installed: "
                                                                + reason);
                                            }
                                        }
                                        catch (Exception ex)
                                        {
                                            problems.add(name
                                                    + " is not installed (" + ex
                                                    + ")");
                                            log.error("Tool-set '" + name
                                                    + "' is not installed: "
                                                    + ex);
                                        }
                                    }

                                    // One installed toolset is enough to accept; the problems list
                                    // is handed to WorkerMonitor with the installed set.
                                    if (installed.size() > 0)
                                    {
                                        // We've got at least one tool that's
                                        // right
                                        try
                                        {
                                            // The coordinator is recorded as the sender, using its
                                            // port parameter or 8111 when none is given.
                                            this.slave.setCoordinator(request.getSender(), params.getInt("port", 8111));
                                            workerMonitor = new WorkerMonitor(this.slave, params, installed, problems);
                                            workerMonitor.start();
                                            setState(SlaveState.Working);
                                        }
                                        catch (Throwable t)
                                        {
                                            this.slave.setCoordinator(null, 0);
                                            this.slave.disableWithReason(Formats.stackTraceToString(t));
                                            CrashReporter.reportError(t, null);
                                            sendExcuse(request, "Internal Error: " + t);
                                        }
                                    }
                                    else
                                    {
                                            sendExcuse(request, "No tools:\n" +
                                                    problems.join("\n"));
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // A slave that is asleep or going to sleep refuses every request.
                case Asleep:
                case Sleeping:
                {
                    sendExcuse(request, "Working locally");
                    break;
                }
                case Pausing:
                case Paused:
                {
                    sendExcuse(request, "Paused");
                    break;
                }
                case Disabled:
                case Disabling:
                {
                    sendExcuse(request, "Disabled: " + this.slave.getErrorStatus());
                    break;
                }
                case Working:
                case Switching:
                {
                    // With a coordinator, a flagged request from a different client pauses the
                    // current build and is stashed; once the build finishes, onBuildFinished moves
                    // to Ready and replays it through the full checks.
                    if (this.slave.hasCoordinator())
                    {
                        if (!request.getFlag())
                        {
                            sendExcuse(request, "Using coordinator");
                        }
                        else if (!request.getSender().equals(this.slave.getConnection().getAddress()))
                        {
                            workerMonitor.pauseWorkers();
                            pendingClient = request;
                            setState(SlaveState.Switching);
                        }
                        else
                        {
                            log.warn("Already connected to " + this.slave.getConnection());
                        }
                    }
                    else
                    {
                        // Report which client we're working for
                        HostName hostName =this.slave.getConnection();
                        if (hostName != null && !hostName.getAddress().equals(request.getSender()))
                        {
                            sendExcuse(request, "Working for " + hostName.getShortName());
                        }
                        else
                        {
                            sendExcuse(request, "Working");
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * The excuse goes back to the requester, on its own ExcuseSender thread, only when the body
     * sets excuses to true; otherwise it is merely logged at debug. Flagged requests also report
     * Ignored to the coordinator link whenever it exists.
     */
    private void sendExcuse(FlaggedMessage request, String excuse) 
    {
        StringMap params = StringMap.deserialize(request.body);
        boolean wantsExcuses = params.getBoolean("excuses", false);
        if (wantsExcuses)
        {           
            if (log.isDebugEnabled())
            {
                log.debug("Sending excuse: " + excuse);
            }
            new ExcuseSender(request.getSender(), excuse).start();
        }
        else        
        if (log.isDebugEnabled())
        {
            log.debug("Ignoring request from " +HostNameResolver.getInstance().resolve(request.getSender()).getShortName() + ": " + excuse);
        }

        // Also send to coordinator if using one
        if (request.getFlag())
        {
            CoordinatorConnection coordinator = slave.getCoordinatorLink();

            if (coordinator != null)
            {
                coordinator.send(SlaveStatus.Ignored);
            }
            else
            {
                log.warn("Couldn't send excuse to coordinator, not connected.");
            }
        }
    }

    /**
     * Called once the workers of a build have stopped; each transitional state moves to its
     * settled form.
     */
    public final void onBuildFinished()
    {        
    	synchronized (lock)
    	{
		    // Cleared before the switch so that the transitions to Ready below do not trip the
		    // workerMonitor warning in setState.
		    workerMonitor = null;
		    switch (state)
		    {
                case Initialising:
		        case Ready:
		        case Asleep:
		        case Paused:
		        case Disabled:
		        {
		            // These settled states should have no running build, so reaching here in them
		            // is only logged; Closed has no case and is ignored.
		            log.warn("Build finished whilst " + state.toString().toLowerCase() + "?");
		            break;
		        }
                case Working:
                {
                    setState(SlaveState.Ready);
                    if (this.slave.hasCoordinator())
                    {
                        // Tells the coordinator, when one is set, that this slave can take work
                        // again.
                        this.slave.getCoordinatorLink().send(SlaveStatus.Ready);
                    }
                    break;
                }
                case Pausing:
                {
                    setState(SlaveState.Paused);
                    break;
                }
                case Sleeping:
                {
                    setState(SlaveState.Asleep);
                    break;
                }
                case Disabling:
                {
                    setState(SlaveState.Disabled);
                    break;
                }
                case Switching:
                {
                    // Ready must be set first because the replayed request is handled by the Ready
                    // branch of handleRequest; the lock is reentrant, so the nested call on the
                    // same thread does not block.
                    setState(SlaveState.Ready);
                    FlaggedMessage pending = pendingClient;
                    pendingClient = null;
                    if (pending != null)
                    {
                        handleRequest(pending);
                    }
                    else
                    {
                        log.warn("No client to switch to (terminated?)");
                    }
                    break;
                }
                case  Restarting:
                {
                    // State stays Restarting here; onRestart set it before pausing the workers.
                    slave.startMainThread();
                    break;
                }
                case  Closing:
                {
                    finishClose();
                    break;
                }
            }
        }
    }

    /**
     * Pausing toggles: running or idle states move toward Paused, while Paused or Disabled clear
     * the disable reason and return to service.
     */
    public final void onPause()
    {
    	synchronized (lock)
    	{
            switch (state)
		    {
                case Ready:
                case Asleep:
		        {
		            setState(SlaveState.Paused);
		            break;
		        }
		        case Working:
		        {
		            // Workers are paused first and the state becomes Pausing, which
		            // onBuildFinished turns into Paused.
		            workerMonitor.pauseWorkers();
		            setState(SlaveState.Pausing);
		            break;
		        }
		        case Switching:
		        {
		            // A switch in progress is abandoned; the workers were already paused when
		            // Switching began.
		            pendingClient = null;
		            setState(SlaveState.Pausing);
		            break;
		        }
		        case Sleeping:
		        {
		            setState(SlaveState.Pausing);
		            break;
		        }
		        case Disabled:
		        {
		            // Enable/disable button switches between enabled/disabled in
		            // single step
                    this.slave.disableWithReason(null);
                    if (sleepRequested)
		            {
		                setState(SlaveState.Asleep);
		            }
		            else
                    {
                        setState(SlaveState.Ready);
		            }
		            break;
		        }
	            case Paused:
	            {
                    // Enable/disable button switches between enabled/disabled in
                    // single step
                    this.slave.disableWithReason(null);
                    if (sleepRequested)
                    {
                        setState(SlaveState.Asleep);
                    }
                    else
                    {
                        setState(SlaveState.Ready);
                    }
                    break;
                }
            }
        }
    }

    public final void onSleep()
    {
    	synchronized (lock)
    	{
            // Set before the switch so that states with no branch below still remember the request
            // for a later re-enable.
            sleepRequested = true;
		    switch (state)
		    {
                case Ready:
		        {
		            // In local mode sleep leaves the state unchanged; only the flag above is
		            // recorded.
		            if (!GlobalOptions.getInstance().isLocal())
		            {
		                setState(SlaveState.Asleep);
		            }
		            break;
		        }
		        case Working:
		        {
		            if (!GlobalOptions.getInstance().isLocal())
		            {
		                // When the build may not be interrupted it keeps running and the state
		                // stays Working.
		                if (slave.canInterruptBuild())
		                {
		                    workerMonitor.pauseWorkers();
		                    setState(SlaveState.Sleeping);
		                }
		                else
		                {
		                    log.info("Remote build not interrupted");
		                }
		            }
		            break;
		        }
		        case Switching:
		        {
		            if (!GlobalOptions.getInstance().isLocal())
		            {
		                if (slave.canInterruptBuild())
		                {
		                    // The stashed client is dropped; workers are already paused in
		                    // Switching, so only the state changes.
		                    pendingClient = null;
		                    setState(SlaveState.Sleeping);
		                }
		                else
		                {
		                    log.info("Remote build not interrupted");
		                }
		            }
		            break;
		        }
            }
        }
    }

    public final void onWake()
    {
    	synchronized (lock)
    	{
    	    // The flag is cleared whatever the state; only Sleeping and Asleep change state.
    	    sleepRequested = false;
            switch (state)
            {
                case Sleeping:
                {
                    setState(SlaveState.Working);
                    break;
                }
                case Asleep:
                {
                    setState(SlaveState.Ready);
                    break;
                }
            }
        }
    }


    public final void onRemoteFinished()
    {
    	synchronized (lock)
    	{
    	    switch (state)
    	    {
                case Working:
                {
                                        log.warn("Remote builder finished whilst working, forcing quit");
                    // Only pauses the workers; the state stays Working, so the following
                    // onBuildFinished moves to Ready.
                    workerMonitor.pauseWorkers();
                    break;
                }
    	    }
        }
    }

    public final void onRestart()
    {
    	synchronized (lock)
    	{
    	    switch (state)
    	    {
                case Working:
                {
                    // Restarting is set before pausing so that the build-finished callback
                    // triggered by the pause sees Restarting and starts the main thread.
                    setState(SlaveState.Restarting);
                    workerMonitor.pauseWorkers();
                    break;
                }
                case Pausing:
                case Sleeping:
                case Disabling:
                case Switching:
                {
                    setState(SlaveState.Restarting);
                    break;
                }
                case Ready:
                case Asleep:
                case Paused:
                case Disabled:
                {
                    // No build is running in these states, so the main thread is started
                    // immediately; Initialising, Restarting, Closing and Closed have no case and
                    // are ignored.
                    setState(SlaveState.Restarting);
                    slave.startMainThread();
                    break;
                }
            }
        }
    }

    public final void onClose()
    {
    	synchronized (lock)
    	{
    	    switch (state)
    	    {
                case Working:
                {
                    // Closing is set before the pause so that onBuildFinished completes the close
                    // through finishClose.
                    setState(SlaveState.Closing);
                    workerMonitor.pauseWorkers();
                    break;
                }
                case Pausing:
                case Sleeping:
                case Disabling:
                case Switching:
                {
                    setState(SlaveState.Closing);
                    break;
                }
                case Initialising:
                {
                    // A close during startup is deferred; onStart sees Closing and finishes it.
                    setState(SlaveState.Closing);
                    break;
                }
                case Ready:
                case Asleep:
                case Paused:
                case Disabled:
                {
                    finishClose();
                    break;
                }
            }
        }
    }

	/**
	 * Every caller already holds the lock; the SlaveRestartThread is started with this state
	 * machine after the state is Closed.
	 */
	private void finishClose()
	{
    	synchronized (lock)
    	{
            setState(SlaveState.Closed);
        }
        new SlaveRestartThread(this).start();
	}



    public final void onStart()
    {
    	synchronized (lock)
    	{
		    // Only the first start from Initialising reaches Ready; any other state apart from
		    // Closing is logged and ignored.
		    switch ((this.state))
		    {
		        case Initialising:
		        {
		            setState(SlaveState.Ready);
		            break;
		        }
		        case Closing:
		        {
		            finishClose();
		            break;
		        }
		        default:
		        {
		            log.warn("Told to start when " + state.toString().toLowerCase() + "!");
		            break;
		        }
		    }
        }
    }

    
	public final boolean isPaused()
	{
		// Disabled and Disabling count as paused here, together with Paused and Pausing.
		return state == SlaveState.Paused || state == SlaveState.Pausing || state == SlaveState.Disabled || state == SlaveState.Disabling;
	}

    public final String getStateName()
    {
    	return state.toString();
	}

    public final boolean isAsleep()
	{
	    return state == SlaveState.Asleep || state == SlaveState.Sleeping;
    }

	public final boolean isReady()
    {
		return state == SlaveState.Ready;
	}

    public final boolean isWorking()
	{
	    // Switching still counts as working because the previous client's build has not finished.
	    return state == SlaveState.Working || state == SlaveState.Switching;
	}

    

    public final void onDisable()
    {
    	synchronized (lock)
    	{
		    switch (state)
		    {
		        case Ready:
		        case  Asleep:
		        case Paused:
		        case  Disabled:
		        {
		            // Disabling an already Disabled slave sets the same state again, which still
		            // notifies observers.
		            setState(SlaveState.Disabled);
		            break;
		        }
		        case Working:
		        {
		            // Disabling is set before pausing so that onBuildFinished completes the move
		            // to Disabled.
		            setState(SlaveState.Disabling);
		            workerMonitor.pauseWorkers();
		            break;
		        }
		        case Pausing:
		        case Sleeping:
		        case Disabling:
		        case Switching:
		        {
		            setState(SlaveState.Disabling);
		            break;
		        }
		    }
        }
    }

    public final void onLostContact()
    {
    	synchronized (lock)
    	{
	        
    	    switch (state)
    	    {
                case Working:
                {
                                    log.warn("Lost contact with remote builder, forcing quit");
                    // As in onRemoteFinished, the state stays Working, so the following
                    // onBuildFinished returns to Ready.
                    workerMonitor.pauseWorkers();
                    break;
                }
    	    }
    	}
    }


    @Override
    public String toString()
    {
        return state.toString();
    }

    public final boolean isClosed()
    {
        // Closing counts as closed so callers stop treating the slave as usable while its build
        // winds down.
        return state == SlaveState.Closed || state == SlaveState.Closing;
    }
    
    static
    {
        log = org.apache.log4j.Logger.getLogger(SlaveStateMachine.class);
    }
}
