/*
 * Holds the slave's SlaveState and is the only place where it changes. handleRequest decides
 * whether an incoming build request is accepted: acceptance creates and starts a WorkerMonitor and
 * moves to Working, while rejection may send the requester an excuse and reports Ignored for
 * acknowledged requests. pause, sleep, wake, restart, close and disable move between states; when
 * a build is running they stop its workers and enter a transitional state that onBuildFinished
 * later settles. Every change goes through setState, which notifies Observable observers. The
 * mutators are synchronized on this object, while the boolean queries read the state without
 * locking.
 */
package com.alvilia.imogen.slave;

import com.alvilia.collect.AddressUtils;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.FileChecksumSet;
import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.ImogenProperties;
import com.alvilia.imogen.VersionUtil;
import com.alvilia.imogen.builder.net.ReplyMessage;
import com.alvilia.imogen.coordinator.SlaveResult;
import com.alvilia.imogen.exceptions.WrappedBuildException;
import com.alvilia.imogen.system.NetworkUtils;
import com.alvilia.imogen.utils.BugReporter;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.Settings;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Observable;

public class SlaveStatus extends Observable {
    /**
     * Constructor.
     */
    SlaveStatus(Slave slave)
    {
        this.slave = slave;
        // Starts in Initialising; only start2 leaves it, and until then every other call is
        // ignored or only logged.
        this.state = SlaveState.Initialising;
    }

    /**
     * Warns when moving to Ready while a monitor is still referenced; onBuildFinished clears the
     * monitor first, so its own Ready transitions stay quiet.
     */
    private void setState(SlaveState newState) {
        if (newState == SlaveState.Ready && this.workerMonitor != null) {
            BugReporter.report(new WrappedBuildException("Changed state to Ready but workermonitor not null!"));
            log.f("Changed state to Ready but workermonitor not null");
            log.f("Invoked from " + AddressUtils.findFrame(Thread.currentThread().getStackTrace(), "com.alvilia.imogen.slave.Status.setMode"));
        }

        //Transitions to closing, restarting, pausing or disabling
        //also log the caller.
        if (newState == SlaveState.Closing || newState == SlaveState.Restarting || newState == SlaveState.Pausing || newState == SlaveState.Disabling) {
            log.e("State: "+this.state+" -> "+newState);
            log.e("Invoked from " + AddressUtils.findFrame(Thread.currentThread().getStackTrace(), "com.alvilia.imogen.slave.Status.setMode"));
        } else
            log.a("State: "+this.state+" -> "+newState);

        //Configuration option to automatically launch sn_clm.
        if (this.slave.getOptions().isKickSnClm()) {
            // Runs before the new state is stored, on every transition, whatever the old and new
            // states are.
            SncLocator.getInstance().launch();
        }

        this.state = newState;
        // setChanged is required because Observable.notifyObservers does nothing unless the
        // changed flag is set; observers run on the calling thread while this object's lock is
        // still held.
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * The checks run in order and stop at the first failure, so each refusal carries a single
     * reason. Only the Ready branch can accept; Working and Switching can instead park a
     * coordinator request for later.
     */
    public final synchronized void handleRequest(ReplyMessage request) {
        switch (this.state) {
        case Initialising:
        case Closing:
        case Restarting:
            //Just ignore any connections while initialising or shutting down
            break;


        case Ready:
            //If waiting for directions from the co-ordinator, only accept its requests.
            if (this.slave.getCoordinatorLink() != null) {
                if (request.isAcknowledged()) {
                    // Continue with connection.
                } else {
                    rejectRequest(request, "Using coordinator");
                    return;
                }
            }

            //Only allow connections if free disk space
            if (!this.slave.hasFreeDiskSpace()) {
                rejectRequest(request, "Insufficient disk space");
                // Unlike the memory and load refusals, this one also stores its reason as the
                // slave's message.
                this.slave.setMessage("Insufficient disk space (require " + this.slave.getOptions().getMinimumFreeDiskSpaceMB() +"MB, have " + this.slave.getFreeDiskSpaceMB() + "MB");
                return;
            }

            if (!this.slave.hasFreeMemory()) {
                rejectRequest(request, "Insufficient free memory ("+slave.getFreeMemoryMB()+"MB free RAM, require "+slave.getOptions().getMinimumFreeMemoryMB()+"MB)");
                return;
            }

            //Only allow connections if idle.
            if (this.slave.isBusy()) {
                rejectRequest(request, "Machine is busy (CPU "+this.slave.getCpuLoad()+"% loaded, maximum is "+this.slave.getOptions().getMaxLoadPercent()+"%)");
                return;
            }

            //Ignore remote connections if local build is active
            //and vice versa.
            if (NetworkUtils.isLocalAddress(request.getAddress()) != GlobalOptions.getInstance().isLocal()) {
                rejectRequest(request, "Local set");
                return;
            }

            //If the wait for idle option is set and there is local-only activity, then ignore it.
            if (this.slave.getOptions().isWaitIdle() && !this.slave.isIdle()) {
                rejectRequest(request, "Not idle");
                return;
            }

            // The body is parsed here for the team, version, workspace and toolsets; rejectRequest
            // parses it separately for the excuses flag.
            Settings c = Settings.parse(request.body);

            String team = (String)c.get("team");

            //Ignore unspecified team
            if (team == null) {
                rejectRequest(request, "No team specified");
                return;
            }

            String minimumVersion = c.getString("min-version", "");

            if (!VersionUtil.isVersionAtMost(minimumVersion, ImogenProperties.VERSION)) {
                rejectRequest(request, "Imogen version required is "+minimumVersion+", this is "+ImogenProperties.VERSION);
                return;
            }

            // The reason names the configured teams, saying "one of" only when more than one team
            // is configured.
            if (!this.slave.getTeams().contains(team)) {
                if (this.slave.getTeams().size() > 1) {
                    rejectRequest(request, "Wrong team, '"+team+"' - should be one of "+this.slave.getTeams());
                } else {
                    rejectRequest(request, "Wrong team, '"+team+"' - should be "+this.slave.getTeams());
                }

                return;
            }

            // Disallow small directory names on non-Windows platforms
            if (!Platform.isWindows() && (((String)c.get("workspace")).length() < 6)) {
                rejectRequest(request, "The path "+((String)c.get("workspace")) +" is too small for "+Platform.getPlatformName());
                return;
            }

            // Collect the installed toolsets; the others are reported as errors.
            StringList errors = new StringList();

            // Toolsets arrive as a nested settings string whose entries are read as toolset.0 up
            // to toolset.(size-1); with size 2, for example, toolset.0 and toolset.1 are parsed.
            Settings ts = Settings.parse((String)c.get("toolsets"));

            Settings ct = new Settings();

            for (int n=0; n<ts.size(); ++n) {
                Settings t;
                t = Settings.parse((String)ts.get("toolset." + n));

                String name = (String)t.get("name");

                try {
                    // An IOException counts the same as a checksum mismatch, and one failing
                    // toolset does not stop the rest from being checked.
                    FileChecksumSet checksums = new FileChecksumSet(t);

                    if (checksums.isInstalled()) {
                        ct.put(name, "true");
                    } else {
                        errors.add(name + " is not installed (" + checksums.describeMismatch() + ")");
                    }
                } catch (IOException e) {
                    errors.add(name + " is not installed (" + e + ")");
                }
            }

            // One installed toolset is enough to accept; ct then becomes the tool list that
            // WorkerMonitor advertises to the client.
            if (ct.size() > 0) {
                try {
                    //Accept the connection.
                    this.slave.setAddress(request.getAddress());

                    //Instantiate the workermonitor, which
                    //starts the worker connections.
                    this.workerMonitor = new WorkerMonitor(this.slave, c, ct);

                    //Begin monitoring the workers.
                    this.workerMonitor.start();

                    // The state moves to Working only after the monitor thread has started.
                    setState(SlaveState.Working);
                } catch (Exception e) {
                    // Any failure while building or starting the monitor undoes the address and
                    // keeps the error as the slave's message before refusing.
                    this.slave.setAddress(null);
                    this.slave.setMessage(e.toString());

                    rejectRequest(request, "Internal Error: "+e);
                    return;
                }
            } else {
                // With no installed toolset, the reason lists each failure on its own line.
                rejectRequest(request, "No tools:\n" + errors.join("\n"));
            }

            break;

        // While a local build holds the machine, every request is refused.
        case Asleep:
        case Sleeping:
            rejectRequest(request, "Working locally");
            break;

        case Paused:
        case Pausing:
        case Disabled:
        case Disabling:
            rejectRequest(request, "Paused");
            break;

        case Working:
        case Switching:
            // With a coordinator, an acknowledged request from a different address stops the
            // current build and is parked; onBuildFinished replays it once Switching reaches
            // Ready. A second such request during Switching replaces the parked one and stops the
            // workers again.
            if (this.slave.isCoordinated()) {
                // Coordinated then always coordinator override, after forcing
                // a quit of currently running build.
                if (request.isAcknowledged()) {
                    if (!request.getAddress().equals(this.slave.getAddress())) {
                        //Force quit of currently running build.
                        this.workerMonitor.pauseWorkers();
                        this.pendingRequest = request;
                        setState(SlaveState.Switching);
                    } else {
                        String message;
                        message = "Already connected to " + AddressUtils.formatAddress(request.getAddress());
                        log.f(message);
                    }
                } else {
                    rejectRequest(request, "Using coordinator");
                }
            } else {
                // Without a coordinator, a busy slave refuses everyone and names its current
                // client when one is set.
                InetAddress ip;

                ip = this.slave.getAddress();

                if (ip != null) {
                    rejectRequest(request, "Working for " + AddressUtils.formatAddress(ip));
                } else {
                    rejectRequest(request, "Working");
                }
            }

            break;
        }
    }

    /**
     * An excuse is sent, on its own ExcuseSender thread, only when the body sets excuses to true;
     * otherwise the refusal is only logged. Acknowledged requests always report Ignored through
     * the coordinator link, which this relies on being non-null for them.
     */
    private void rejectRequest(ReplyMessage request, String reason) {
        Settings c;
        c = Settings.parse(request.body);

        boolean excuses;
        excuses = c.getBoolean("excuses", false);

        if (excuses) {
            if (log.b()) {
                log.b("Sending excuse: " + reason);
            }

            ExcuseSender excuse;
            excuse = new ExcuseSender(request.getAddress(), reason);
            excuse.start();
        } else {
            if (log.b()) {
                log.a("Ignoring request: " + reason);
            }
        }

        if (request.isAcknowledged()) {
            this.slave.getCoordinatorLink().report(SlaveResult.Ignored);
        }
    }

    /**
     * Clears the monitor before any transition so that setState's Ready check stays quiet, then
     * settles whatever transitional state a control call left behind: Pausing to Paused, Disabling
     * to Disabled, Sleeping to Asleep, and Restarting or Closing to a restart or shutdown. Idle
     * states only log, since no build should have been running.
     */
    public final synchronized void onBuildFinished() {
        this.workerMonitor = null;

        switch (this.state) {
        case Initialising:
        case Ready:
        case Asleep:
        case Paused:
        case Disabled:
            String message;
            message = "Build finished whilst " + this.state.toString().toLowerCase() + "?";
            log.f(message);
            break;

        case Working:
            setState(SlaveState.Ready);

            // A coordinated slave tells the coordinator it is free again.
            if (this.slave.isCoordinated()) {
                this.slave.getCoordinatorLink().report(SlaveResult.Ready);
            }

            break;

        case Switching:
            {
                // Ready is set first so that the replayed request goes through every Ready check;
                // the nested handleRequest call re-enters this object's lock, which Java permits.
                setState(SlaveState.Ready);

                ReplyMessage request;
                request = this.pendingRequest;
                this.pendingRequest = null;

                if (request != null) {
                    handleRequest(request);
                } else {
                    log.f("No client to switch to (terminated?)");
                }
            }

            break;
        case Pausing:
            setState(SlaveState.Paused);
            break;

        case Disabling:
            setState(SlaveState.Disabled);
            break;

        case Sleeping:
            setState(SlaveState.Asleep);
            break;

        case Restarting:
            this.slave.restart();
            break;

        case Closing:
            Slave.shutdown();
            break;
        }
    }

    /**
     * Acts as a toggle: Ready or Asleep pause at once, a running build pauses through Pausing, and
     * Paused or Disabled resume. Transitional and shutdown states ignore it.
     */
    public final synchronized void pause() {

        switch (this.state) {
        case Initialising:
            break;

        case Ready:
        case Asleep:
            setState(SlaveState.Paused);
            break;

        case Switching:
            // The workers were already stopped when Switching began, so only the parked request is
            // dropped.
            this.pendingRequest = null;
            this.setState(SlaveState.Pausing);
            break;

        case Working:
            this.workerMonitor.pauseWorkers();
            this.setState(SlaveState.Pausing);
            break;

        case Sleeping:
            // The workers were stopped on entering Sleeping, so the finishing build now settles in
            // Paused rather than Asleep.
            this.setState(SlaveState.Pausing);
            break;

        case Paused:
        case Disabled:
            this.slave.setMessage(null);

            // Resuming honours a sleep requested in the meantime; for example, sleep() during
            // Paused sets sleepPending but keeps Paused, so the next pause() moves to Asleep
            // rather than Ready.
            if (!this.sleepPending) {
                setState(SlaveState.Ready);
            } else {
                this.setState(SlaveState.Asleep);
            }

            break;

        case Pausing:
            break;

        case Disabling:
            break;

        case Restarting:
            break;

        case Closing:
            break;
        }
    }

    /**
     * The sleep request is recorded before the switch, even in states it leaves unchanged, so a
     * later resume or wake can honour or cancel it. In local mode no state changes, and a build
     * that is not interruptible keeps running.
     */
    public final synchronized void sleep() {
        this.sleepPending = true;

        switch (this.state) {
        case Initialising:
            break;

        case Ready:

            if (!GlobalOptions.getInstance().isLocal()) {
                this.setState(SlaveState.Asleep);
            }

            break;

        case Switching:
            if (!GlobalOptions.getInstance().isLocal()) {
                if (this.slave.isInterruptible()) {
                    this.pendingRequest = null;
                    this.setState(SlaveState.Sleeping);
                } else {
                    log.e("Remote build not interrupted");
                }
            }
            break;

        case Working:
            if (!GlobalOptions.getInstance().isLocal()) {
                if (this.slave.isInterruptible()) {
                    // The workers are stopped, and onBuildFinished later settles Sleeping into
                    // Asleep.
                    this.workerMonitor.pauseWorkers();
                    this.setState(SlaveState.Sleeping);
                } else {
                    log.e("Remote build not interrupted");
                }
            }
            break;

        case Asleep:
        case Sleeping:
            if (!GlobalOptions.getInstance().isLocal()) {
                log.f("Local build started whilst sleeping?");
            }
            break;

        case Paused:
        case Pausing:
        case Disabled:
        case Disabling:
            //Pause out-weighs sleep.
            break;

        case Closing:
        case Restarting:
            break;
        }
    }

    /**
     * This will be called when a local build is finished.
     */
    public final synchronized void wake() {
        // Clears the sleep request; Asleep returns to Ready and Sleeping returns to Working.
        this.sleepPending = false;

        switch (this.state) {
        case Initialising:
            break;

        case Ready:
        case Switching:
        case Working:
        case Disabling:
            if (!GlobalOptions.getInstance().isLocal()) {
                String message;
                message = "Local build finished whilst " + this.state.toString().toLowerCase() + "?";
                log.f(message);
            }
            break;

        case Asleep:
            this.setState(SlaveState.Ready);
            break;

        case Sleeping:
            // The workers were stopped on entering Sleeping, so if that build has not finished
            // yet, its onBuildFinished now arrives in Working and moves to Ready.
            this.setState(SlaveState.Working);
            break;

        case Paused:
        case Pausing:
            break;

        case Restarting:
            break;

        case Closing:
            break;
        }
    }

    /**
     * This should be called whenever one of the client processes
     * finishes.
     * If we are in working state, the workers are stopped.
     */
    public final synchronized void onRemoteFinished() {
        // Stops the workers only while Working and leaves the state alone, so the eventual
        // onBuildFinished moves Working to Ready; in every other state it does nothing.
        switch (this.state) {
        case Working:
            log.f("Remote builder finished whilst working, forcing quit");
            this.workerMonitor.pauseWorkers();
            //fall-through

        default:
            break;
        }
    }

    /**
     * Idle states restart at once. Working sets Restarting and stops the workers, leaving
     * onBuildFinished to call restart; other transitional states only become Restarting and are
     * finished the same way.
     */
    public final synchronized void restart() {
        switch (this.state) {
        case Ready:
        case Paused:
        case Disabled:
        case Asleep:
            this.setState(SlaveState.Restarting);
            this.slave.restart();
            break;

        case Working:
            //Set as soon as the remote builders have died.
            this.setState(SlaveState.Restarting);
            this.workerMonitor.pauseWorkers();
            break;

        case Sleeping:
        case Disabling:
        case Pausing:
        case Switching:
            this.setState(SlaveState.Restarting);
            break;

        case Initialising:
        case Restarting:
        case Closing:
            break;
        }
    }

    /**
     * Follows the same pattern as restart, ending in Slave.shutdown either now or from
     * onBuildFinished.
     */
    public final synchronized void close() {
        switch (this.state) {
        case Ready:
        case Paused:
        case Disabled:
        case Asleep:
            this.setState(SlaveState.Closing);
            Slave.shutdown();
            break;

        case Working:
            //Set as soon as the remote builders have died.
            this.setState(SlaveState.Closing);
            this.workerMonitor.pauseWorkers();
            break;

        case Sleeping:
        case Disabling:
        case Pausing:
        case Switching:
            this.setState(SlaveState.Closing);
            break;

        case Initialising:
        case Restarting:
        case Closing:
            break;
        }
    }

    /**
     * The only way out of Initialising; in any other state the call only logs.
     */
    public final synchronized void start2() {
        switch (this.state) {
        case Initialising:
            this.setState(SlaveState.Ready);
            break;

        default:
            String message;
            message = "Told to start when " + this.state.toString().toLowerCase() + "!";
            log.f(message);
            break;
        }

    }

    /**
     * Pausing and disabling count as paused, so callers see a pause as soon as it is requested.
     */
    public final boolean isPaused() {
        return (this.state == SlaveState.Paused) || (this.state == SlaveState.Pausing) ||
                (this.state == SlaveState.Disabled) || (this.state == SlaveState.Disabling);
    }

    public final String getStateName() {
        return this.state.toString();
    }

    public final boolean isSleeping()
    {
        return (this.state == SlaveState.Asleep || this.state == SlaveState.Sleeping);
    }

    public final boolean isReady()
    {
        return this.state == SlaveState.Ready;
    }

    /**
     * Switching counts as working because the previous build's workers may still be ending.
     */
    public final boolean isWorking() {
        return (this.state == SlaveState.Working || this.state == SlaveState.Switching);
    }


    /**
     * Unlike pause it never resumes: idle and paused states, including Disabled itself, go
     * straight to Disabled, and a running build passes through Disabling until onBuildFinished.
     */
    public final synchronized void disable() {
        switch (this.state) {

        case Ready:
        case Paused:
        case Asleep:
        case Disabled:
            this.setState(SlaveState.Disabled);
            break;

        case Working:
            this.setState(SlaveState.Disabling);
            this.workerMonitor.pauseWorkers();
            break;

        case Sleeping:
        case Pausing:
        case Disabling:
        case Switching:
            this.setState(SlaveState.Disabling);
            break;

        case Initialising:
        case Restarting:
        case Closing:
            break;
        }

    }

    /**
     * Set when a request is accepted and cleared only by onBuildFinished; the calls that stop
     * workers in Working rely on it being non-null.
     */
    private WorkerMonitor workerMonitor;
    private SlaveState state;
    /**
     * The coordinator request waiting for the current build to end; set only on entering or
     * staying in Switching, dropped by pause and sleep, and consumed by onBuildFinished.
     */
    private ReplyMessage pendingRequest;
    private Slave slave;
    /**
     * True between sleep and wake; decides whether resuming from a pause lands in Asleep or in
     * Ready.
     */
    private boolean sleepPending;
    /** The category used when logging. */
    private static org.apache.log4j.h log = org.apache.log4j.h.a(SlaveStatus.class);
}
