package com.alvilia.imogen.coordinator;

/**
 * Task for closing a dead slave connection.
 */
final class DropSlaveTask implements Runnable {

	/** SLave to be dropped */
	private SlaveConnection slave;

	/**
	 * Constructor.
	 * 
	 * @param slave
	 *            Slave to be dropped.
	 */
	DropSlaveTask(SlaveConnection slave) {
		this.slave = slave;
	}

	public final void run() {
		slave.close();
	}

}
