package com.alvilia.imogen.builder;

/**
* An action that can be run later.
*/
public interface Action {
	/**
	 * Runs the action; it takes no arguments and returns no result.
	 */
	void run2();
}
