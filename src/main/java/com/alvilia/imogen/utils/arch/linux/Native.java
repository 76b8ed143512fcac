/*
 * Linux SystemInfo built on the imogen-linux native library, /proc and shell commands. The
 * constructor loads the library and parses /proc/cpuinfo into cpuInfo, which the CPU name and
 * hardware name getters read later. Free disk space comes from df -P, CPU load from two /proc/stat
 * samples, and version, memory and MAC lookups from native methods.
 */
package com.alvilia.imogen.utils.arch.linux;

import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.utils.SystemInfo;
import com.alvilia.imogen.utils.arch.MemoryStatus;
import com.alvilia.util.XmlLineList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Native extends SystemInfo
{
	/**
	 * Filled once by the constructor; the getters assume it is already populated.
	 */
	private StringMap cpuInfo;
	
	@Override
	public native String getVersion();
	
	@Override
	public long getFreeDiskSpace(String path)
	{
		// Stays 1 GiB (1 << 30) when no df mount point is a prefix of path.
		long result = 1L << 30;
		int fit = -1;
		// Matches df -P rows whose filesystem begins with '/'. Group 4 is the available 1K-blocks
		// and group 6 the mount point.
		final String dfPattern = "^(\\/\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)";
		final Pattern pattern = Pattern.compile(dfPattern);
		final XmlLineList df = Platform.execute("df", "-P");
		for (String line : (java.util.List<String>) df)
		{
			Matcher matcher = pattern.matcher(line);
			if (matcher.find())
			{
				String freeKb = matcher.group(4);
				String mount = matcher.group(6);
				
				// The longest matching mount prefix wins: for path /home/x with mounts / and
				// /home, /home is used. Its KB count is shifted left by 10 to give bytes.
				if (path.startsWith(mount) && mount.length() > fit)
				{
					result = Long.parseLong(freeKb) << 10;
					fit = mount.length();
				}
			}
		}
		
		return result;
	}
	
	@Override
	public long getIdleTime()
	{
		return 0;
	}
	
	@Override
	public final String getOsName() 
	{
		return null; 
	}
	
	@Override
	public final MemoryStatus getMemoryStatus2()
	{
		final MemoryStatus status = new MemoryStatus();
		// The native method fills the fresh object in place.
		getMemoryStatus(status);
		return status;
	}
	
	private native void getMemoryStatus(MemoryStatus status);
	
	@Override
	public final String getHardwareName() 
	{ 
		// Reports the "cpu MHz" entry of /proc/cpuinfo.
		return (String) cpuInfo.get("cpu MHz"); 
	}
	
	@Override
	public final String readCpuName() 
	{ 
		return (String) cpuInfo.get("model name"); 
	}
	
	private static SystemTimes getSystemTimes()
	{
		// Reads only the first, aggregate line of /proc/stat: "cpu 100 5 50 800" gives user 100,
		// nice 5, system 50, idle 800. Returns null if the file is absent, the line is not "cpu",
		// or a field fails to parse.
		SystemTimes result = null;
		final File statFile = new File("/proc/stat");
		if (statFile.exists())
		{
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(statFile));
				String line = br.readLine(); // should be first line "cpu ..."
				br.close();
				
				// fill up the SystemTimes object
				String[] bits = line.split("[ ]+");
				if (!bits[0].equals("cpu"))
				{
					throw new IOException("/proc/stat did not have cpu line, had \"" + line + "\"");
				}
				result = new SystemTimes();
				result.userTime = Long.parseLong(bits[1]);
				result.niceTime = Long.parseLong(bits[2]);
				result.systemTime = Long.parseLong(bits[3]);
				result.idleTime = Long.parseLong(bits[4]);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				result = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@Override
	public final float getCpuLoad()
	{
		// The busy share (user, nice and system ticks over all ticks) of two samples one second
		// apart, blocking the calling thread meanwhile; gives -1 if interrupted, 0 if the first
		// sample fails or no ticks passed.
		float load = 0.f;
		
		SystemTimes last = getSystemTimes();
		if (last != null)
		{
			// an interrupt aborts the measurement
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return -1.f;
			}
			
			SystemTimes curr = getSystemTimes();
			
			// deltas are masked to 24 bits so that a counter wrap-around still gives a small positive value
			final long user = (curr.userTime - last.userTime) & 0xffffffL;
			final long nice = (curr.niceTime - last.niceTime) & 0xffffffL;
			final long idle = (curr.idleTime - last.idleTime) & 0xffffffL;
			final long system = (curr.systemTime - last.systemTime) & 0xffffffL;
			
			final long used = user + nice + system;
			final long total = used + idle;
			if (total > 0L)
			{
			   // Example: deltas of user 30, nice 0, system 20 and idle 50 give 50/100 = 0.5.
			   load = used / (float)total;
			}
		}
		
		return load;
	}
	
	@Override
	public final String readProperty(String key) { return null; }
	@Override
	public int getProcessId(String processName) { return 0; }
	@Override
	public void killProcessId(int pid) { }
	public Native()
	{
		// System.loadLibrary throws UnsatisfiedLinkError if imogen-linux cannot be found, which
		// makes construction fail.
		cpuInfo = new StringMap();
		System.loadLibrary("imogen-linux");
		
		// Each cpuinfo line is split at its first colon into a trimmed key and value. Lines
		// without a colon are skipped.
		final XmlLineList cpu = Platform.execute("cat", "/proc/cpuinfo");
		for (String line : (java.util.List<String>) cpu) 
		{
			final int colonIndex = line.indexOf(':');
			if (colonIndex != -1)
			{
				cpuInfo.put(line.substring(0, colonIndex).trim(), line.substring(colonIndex + 1).trim());
			}
		}
	}
	
	public native String getMacAddress(String ipv4Address);	
	@Override
	public final String getNetworkName(InetAddress address)
	{
		// Passes the textual host address to the native lookup.
		return getMacAddress(address.getHostAddress());
	}
	
	static class SystemTimes
	{
		long userTime;
		long idleTime;
		long niceTime;
		long systemTime;
	}
}
