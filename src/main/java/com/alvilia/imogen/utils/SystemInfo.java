package com.alvilia.imogen.utils;

import com.alvilia.imogen.utils.arch.MemoryStatus;

import java.net.InetAddress;

public abstract class SystemInfo
{
	public abstract MemoryStatus getMemoryStatus2();

	public abstract float getCpuLoad();

	public final String getCpuName()
	{
		String cpuName = readCpuName().trim();
		// One replaceAll pass turns four spaces into two, hence the loop.
		while (cpuName.contains("  "))
			cpuName = cpuName.replaceAll("  ", " ");
		// Drops the last word and the space before it, so "X @ 2.40GHz" becomes "X @".
		if (cpuName.endsWith("Hz"))
		{
			final int position = cpuName.lastIndexOf((int) ' ');
			if (position != -1)
			{
				cpuName = cpuName.substring(0, position).trim();
			}
		}
		if (cpuName.endsWith("@"))
			cpuName = cpuName.substring(0, cpuName.length() - 1).trim();
		return cpuName;
	}

	protected abstract String readCpuName();

	public abstract String getNetworkName(InetAddress addr);

	public abstract String getOsName();

	public abstract String getVersion();

	public abstract int getProcessId(String processName);

	public abstract void killProcessId(int processId);

	public abstract long getFreeDiskSpace(String path);

	public abstract long getIdleTime();

	public abstract String getHardwareName();

	public abstract String readProperty(String name);

	public final MemoryStatus getMemoryStatus()
	{
		return getMemoryStatus2();
	}

	/** The name of the user logged in to this system. */
	public String getUserName()
	{
		return System.getProperty("user.name");
	}

	/** A generic description of the operating system the computer is running. */
	public String getOsVersion()
	{
		return getOsName();
	}
}
