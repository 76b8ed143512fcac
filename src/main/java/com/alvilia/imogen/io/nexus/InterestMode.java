package com.alvilia.imogen.io.nexus;

import java.nio.channels.SelectionKey;

/**
 * Interest that will be set for a channel attached to a Nexus.
 */
public enum InterestMode
{
	Reading(SelectionKey.OP_READ),
	
	Writing(SelectionKey.OP_WRITE),
	
	/**
	 * A mask of 0 keeps the key registered, but select reports nothing for it.
	 */
	Blocked(0),
	
	;
	
	/** The internal mask to be passed to the Java NIO API on key setup */
	private int mask;
	
	
	InterestMode(int mask) {
		this.mask = mask;
	}
	
	/**
	 * Retrieves the internal mask for the interest mode.
	 */
	public final int getMask() {
		return this.mask;
	}
}
