/*
 * Mutable settings that Recruiter reads when it starts and while it runs. By default there is no
 * worker limit, peer-to-peer is on, there are no coordinators and no team, and with no team
 * Recruiter takes one from the local slave.
 */
package com.alvilia.imogen.builder.remote;

import java.util.Collections;
import java.util.List;

public final class WorkerSettings
{
	public WorkerSettings()
	{
		// -1 is the value Recruiter.getState treats as unlimited.
		this.limit = -1;
		this.useP2P = true;
		this.coordinatorList = Collections.emptyList();
	}

	public final void setAllowed(boolean allowed)
	{
		this.allowed = allowed;
	}

	public final boolean isAllowed()
	{
		return this.allowed;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public final boolean isEnabled()
	{
		return this.enabled;
	}

	public final void setFlag(boolean flag)
	{
		this.flag = flag;
	}

	public final boolean getFlag()
	{
		return this.flag;
	}

	public final void setLimit(int limit)
	{
		this.limit = limit;
	}

	public final int getLimit()
	{
		return this.limit;
	}

	public final List getCoordinatorList()
	{
		return this.coordinatorList;
	}

	public final void setCoordinatorList(List coordinatorList)
	{
		this.coordinatorList = coordinatorList;
	}

	public final void setUseP2P(boolean useP2P)
	{
		this.useP2P = useP2P;
	}

	public final boolean isUseP2P()
	{
		return this.useP2P;
	}

	public final void setTeam(String team)
	{
		this.team = team;
	}

	public final String getTeam()
	{
		return this.team;
	}
	private boolean allowed;
	/**
	 * When true, Recruiter echoes each of its messages to standard output.
	 */
	private boolean enabled;
	/**
	 * Sent as the "excuses" value in every ping.
	 */
	private boolean flag;
	private int limit;
	/**
	 * Empty together with useP2P false makes the Recruiter constructor throw.
	 */
	private List coordinatorList;
	private boolean useP2P;
	/**
	 * Recruiter rejects a team that contains a comma.
	 */
	private String team;
}
