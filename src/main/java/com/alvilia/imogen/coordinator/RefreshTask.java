package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.builder.TimeoutManager;

/**
 * Task that assigns idle slaves to clients and reschedules the coordinator.
 */
final class RefreshTask implements Runnable {

	/** The coordinator */
	private Coordinator coordinator;

	/**
	 * Constructor.
	 * 
	 * @param coordinator
	 *            Coordiator responsible for this.
	 */
	RefreshTask(Coordinator coordinator) {
		this.coordinator = coordinator;
	}

	public final void run() {
		coordinator.assignClients();

		// Re-register the refresh task
		TimeoutManager.getInstance().schedule(coordinator, 20 * 1000);
	}

}
