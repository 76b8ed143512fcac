/*
 * macOS SystemInfo whose version, free disk space, memory and MAC lookup come from the imogen-osx
 * native library, loaded in the constructor. CPU frequency and brand are read through native
 * sysctl getters. Idle time is always -1 and CPU load always 0.
 */
package com.alvilia.imogen.utils.arch.osx;

import com.alvilia.imogen.utils.SystemInfo;
import com.alvilia.imogen.utils.arch.MemoryStatus;

import java.net.InetAddress;

public class Native extends SystemInfo
{
	@Override
	public native String getVersion();
	public native String getMacAddress(String ipv4Address);
	@Override
	public final String getNetworkName(InetAddress address)
	{
		return getMacAddress(address.getHostAddress());
	}

	
	@Override
	public native long getFreeDiskSpace(String path);
	
	@Override
	public long getIdleTime()
	{
		return -1;
	}
	
	@Override
	public final String getOsName() 
	{
		return null; 
	}
	
	@Override
	public final MemoryStatus getMemoryStatus2()
	{
		// The native method fills the fresh object in place.
		final MemoryStatus status = new MemoryStatus();
		getMemoryStatus(status);
		return status;
	}
	
	private native void getMemoryStatus(MemoryStatus status);
	
	@Override
	public final String getHardwareName() 
	{ 
		// hw.cpufrequency is in Hz, so dividing by 1,000,000 gives MHz: 2400000000 becomes "2400".
		long freq = getSysCtlLong("hw.cpufrequency");
		return freq / 1000000L + ""; 
	}
	
	@Override
	protected final String readCpuName() 
	{ 
		return getSysCtlString("machdep.cpu.brand_string"); 
	}
	
	@Override
	public final float getCpuLoad()
	{
		return 0;
	}
	
	protected native String getSysCtlString(String name);
	protected native long getSysCtlLong(String name);
	
	@Override
	public final String readProperty(String key) { return null; }
	@Override
	public int getProcessId(String processName) { return 0; }
	@Override
	public void killProcessId(int pid) { }
	public Native()
	{
		System.loadLibrary("imogen-osx");
	}
}
