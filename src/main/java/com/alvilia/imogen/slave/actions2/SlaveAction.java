package com.alvilia.imogen.slave.actions2;

import org.eclipse.swt.events.SelectionListener;

public abstract class SlaveAction implements SelectionListener
{
	/**
	 * The display text of this action.
	 */
	public abstract String getText();
	
	/**
	 * The condition under which this action can be performed.
	 */
	public abstract boolean isEnabled();
}
