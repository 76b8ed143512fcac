/*
 * Holds the launcher's options as plain properties. Defaults are a parallel launch, no remote
 * limit (-1), a 5000 ms wait, no required files, interruptible jobs and a wait by time rather than
 * by worker count. getWorkerFinderOptions copies four of the properties into a fresh
 * WorkerSettings for the recruiter.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.PropertyAccessor;
import com.alvilia.imogen.builder.remote.WorkerSettings;

/**
 * Configuration options for the launch utility.
 */
public class LaunchConfig extends PropertyAccessor {

    private String help;
    private boolean serial = false;
    /**
     * -1 is the no-limit value; it is passed on as the worker settings limit.
     */
    private int maxRemote = -1;
    private int waitTime = 5000;
    /**
     * Empty by default, which buildFlow reads as no files to send.
     */
    private String requires = "";
    private boolean xml;
    private boolean verbose;
    /**
     * Null unless set, in which case the environment is given a null team.
     */
    private String team;
    private boolean local;
    /**
     * True by default and copied onto the tool before the job is built.
     */
    private boolean interruptible = true;
    /**
     * 0 by default, which makes waitForSlaves sleep for waitTime instead of counting working
     * slaves.
     */
    private int waitSlaves;

    public void setHelp(String help) {
        this.help = help;
    }

    public String getHelp() {
        return help;
    }

    public void setSerial(boolean serial) {
        this.serial = serial;
    }

    public boolean isSerial() {
        return serial;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public int getMaxRemote() {
        return maxRemote;
    }

    public void setMaxRemote(int maxRemote) {
        this.maxRemote = maxRemote;
    }

    public void setRequires(String requires) {
        this.requires = requires;
    }

    public String getRequires() {
        return requires;
    }

    public void setXml(boolean xml) {
        this.xml = xml;
    }

    public boolean isXml() {
        return xml;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getTeam() {
        return team;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isLocal() {
        return local;
    }

    public void setInterruptible(boolean interruptible) {
        this.interruptible = interruptible;
    }

    public boolean isInterruptible() {
        return interruptible;
    }

    public void setWaitSlaves(int waitSlaves) {
        this.waitSlaves = waitSlaves;
    }

    public int getWaitSlaves() {
        return waitSlaves;
    }

    public WorkerSettings getWorkerFinderOptions() {
        // Each call builds a new WorkerSettings: maxRemote becomes the limit, local the allowed
        // flag, verbose the enabled flag and team the team.
        WorkerSettings options = new WorkerSettings();
        options.setLimit(maxRemote);
        options.setAllowed(local);
        options.setEnabled(verbose);
        options.setTeam(team);
        return options;
    }

}
