/*
 * Holds total and free physical and virtual memory; native methods fill it.
 */
package com.alvilia.imogen.utils.arch;

public class MemoryStatus
{
	public long totalPhysicalMemory;
	
	public long freePhysicalMemory;
	
	public long totalVirtualMemory;
	
	public long freeVirtualMemory;
}
