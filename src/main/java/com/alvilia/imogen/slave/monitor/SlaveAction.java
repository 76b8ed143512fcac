package com.alvilia.imogen.slave.monitor;

import java.util.Collection;

/**
 * An action that can be performed on slave.
 */
public interface SlaveAction
{

	/**
	 * Gets the name of the action.
	 * 
	 * @return the name for display to the user
	 */
	String getName();


	/**
	 * Performs the action on one or more slaves.
	 * 
	 * @param selectedSlaves The slaves affected
	 */
	void perform(Collection selectedSlaves);

}
