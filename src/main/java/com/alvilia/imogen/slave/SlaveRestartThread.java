package com.alvilia.imogen.slave;

import com.alvilia.imogen.utils.SafeThread;

/**
 * Closes the slave on its own thread instead of the caller's.
 */
final class SlaveRestartThread extends SafeThread
{
	private SlaveStateMachine owner;

	SlaveRestartThread(SlaveStateMachine sm)
	{
		super();
		owner = sm;
	}

	/**
	 * Closes the slave of the owning state machine.
	 */
	@Override
	public final void fire()
	{
		owner.slave.close();
	}
}
