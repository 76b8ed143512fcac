package com.alvilia.imogen.slave.selection;

import org.eclipse.swt.events.SelectionListener;

public abstract class SelectionAction implements SelectionListener {

	/**
	 * Tests whether the action should be enabled or not
	 *
	 * @return true if the action is enabled
	 */
	public abstract boolean isEnabled();

	/**
	 * Gets the name of the action
	 *
	 * @return the name of the action
	 */
	public abstract String getName();
}
