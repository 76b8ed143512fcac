package com.alvilia.imogen.slave.monitor;

/**
 * Default filter does nothing
 */
final class AcceptAllFilter implements SlaveFilter
{

	/**
	 * Instantiates a new accept all filter.
	 * 
	 * @param viewer The viewer
	 */
	AcceptAllFilter(SlaveTableViewer viewer)
	{
	}


	public final boolean accepts(SlaveHost host)
	{
		// Every host passes, so the table lists every discovered slave.
		return true;
	}

}
