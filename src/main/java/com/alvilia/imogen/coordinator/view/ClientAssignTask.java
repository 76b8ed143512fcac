package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.coordinator.Slave2;

/**
 * Asynchronously assigns the client to the slave it is to run on.
 */
final class ClientAssignTask implements Runnable {
	/** Client to assign to the job task.*/
	private final Client client;
	
	/** Task that will be assigned to the client. */ 
	private final Slave2 slave;

	/**
	 * Creates a new task for assigning the slave to the client.
	 * @param listener
	 * @param client The client requesting the task.
	 * @param slave The slave to assign.
	 */
	ClientAssignTask(AssignSelectionListener listener, Client client, Slave2 slave) {
		this.client = client;
		this.slave = slave;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// Calling setSlave moves the client out of its previous slave's list, and a null slave
		// unassigns it.
		this.client.setSlave(this.slave);
	}
}
