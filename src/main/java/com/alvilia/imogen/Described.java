package com.alvilia.imogen;

/**
 * An object that can describe itself
 */
public interface Described {

	/**
	 * Returns this object's description; the format is set by each implementation.
	 */
	String describe();
	
}
