/*
 * Holds launch settings as plain mutable fields behind getters and setters, extending the shared
 * base options, and hands the worker-selection subset to a fresh WorkerFinderOptions on request.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.BaseOptions;
import com.alvilia.imogen.builder.remote.WorkerFinderOptions;

public class Launch$LaunchConfig extends BaseOptions {
	private boolean verbose;
	private boolean xml;
	private int waitTime = 5000;
	private boolean serial = false;
	private String team;
	/**
	 * Stays -1 unless setMaxRemote is called, and is passed unchanged to the worker finder
	 * options.
	 */
	private int maxRemote = -1;
	private boolean local;
	private String help;
	/**
	 * Defaults to true, unlike the other boolean flags, which start false.
	 */
	private boolean interruptible = true;
	/**
	 * Starts non-null, while team and help start null until set.
	 */
	private String requires = "";
	private int waitSlaves;

	public void setHelp(String help) {
		this.help = help;
	}
	
	public String getHelp() {
		return this.help;
	}
	
	public void setSerial(boolean serial) {
		this.serial = serial;
	}
	
	public boolean isSerial() {
		return this.serial;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	public int getWaitTime() {
		return this.waitTime;
	}

	public int getMaxRemote() {
		return maxRemote;
	}
	
	public void setMaxRemote(int i) {
		this.maxRemote = i;
	}
	
	public void setRequires(String requires) {
		this.requires = requires;
	}
	
	public String getRequires() {
		return this.requires;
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
		return this.interruptible;
	}
	
	public void setWaitSlaves(int wait) {
		this.waitSlaves = wait;
	}

	public int getWaitSlaves() {
		return this.waitSlaves;
	}

	/**
	 * Builds a new options object on each call and copies only maxRemote, local, verbose and team
	 * into it; other settings are not passed on. Later setter calls do not reach an object already
	 * returned, so call this after all settings are applied.
	 */
	public WorkerFinderOptions getWorkerFinderOptions() {
		WorkerFinderOptions options = new WorkerFinderOptions();
		options.setMaxRemote(maxRemote);
		options.setLocal(local);
		options.setVerbose(verbose);
		options.setTeam(team);
		return options;
	}
}
