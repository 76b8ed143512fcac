package com.alvilia.imogen.utils;

import com.alvilia.imogen.utils.arch.MemoryStatus;

/**
 * Platform specific information about the local system.
 */
public interface SystemInfo
{
	/**
	 * Gets the host name of this computer.
	 * 
	 * @return The host name of this system.
	 */
    public String getHostName();

	/**
	 * Get the name of the current logged in user.
	 * 
	 * @return The user name of the user logged in to this system.
	 */
	public String getUserName();

	/**
	 * Gets the value of the environment variable.
	 * 
	 * @param name
	 *            The name of the environment variable to get.
	 * @return The value of the environment variable.
	 */
	public String getEnvironmentValue(String name);

	/**
	 * Gets a string describing the operating system the computer is running.
	 * 
	 * @return A generic operating system description.
	 */
	public String getOsVersion();

	/**
	 * Get the amount of free disk space for the named directory.
	 * 
	 * @param path
	 *            The path for which the free space is to be determined.
	 * @return The amount of free space for the given path.
	 */
	public long getFreeDiskSpace(String path);

	/**
	 * Gets the amount of free memory available.
	 * See {@link com.alvilia.imogen.utils.arch.MemoryStatus} for a description of
	 * the values returned.
	 * 
	 * @return The amount of free memory.
	 */
    public MemoryStatus getMemoryStatus();

	/**
	 * Gets the current CPU load.
	 * 
	 * @return The current amount of load.
	 */
	public float getCpuLoad();

	/**
	 * Gets the amount of time this computer has been idle (no mouse or
	 * keyboard input).
	 * 
	 * @return The idle time
	 */
	public long getIdleTime();
}
