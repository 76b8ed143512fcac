package com.alvilia.imogen.slave.monitor;

/**
 * A filter for slaves.
 */
public interface SlaveFilter
{

	/**
	 * Performs filtering.
	 * 
	 * @param slave The slave host
	 * 
	 * @return true, if slave should be included
	 */
	boolean accepts(SlaveHost slave);

}
