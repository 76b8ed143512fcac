package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.PropertyAccessor;

/**
 * maxSlavesPerClient caps how many slaves selectLeastLoadedJob lets a single job reach.
 */
public class CoordinatorOptions extends PropertyAccessor {

	/**
	 * The maximum number of remote slave you want someone to use at a time.
	 * Defaults to 100
	 */
	private int maxSlavesPerClient = 100;

	private String help;

	public void setMaxSlavesPerClient(int maxDistribution) {
		this.maxSlavesPerClient = maxDistribution;
	}

	public int getMaxSlavesPerClient() {
		return maxSlavesPerClient;
	}

	public void setHelp(String topic) {
		this.help = topic;
	}

	public String getHelp() {
		return help;
	}
}
