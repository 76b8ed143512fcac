package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.builder.TimeoutScheduler;

/**
 * Task that dispatches jobs and reschedules the coordinator.
 */
final class HeartbeatTask implements Runnable {
	/** Cached coordinator instance. */
	private Coordinator coordinator;

	/**
	 * Creates a new heartbeat task.
	 * @param coordinator The coordinator to heartbeat.
	 */
	HeartbeatTask(Coordinator coordinator) {
		this.coordinator = coordinator;
	}

	/**
	 * Dispatches jobs and schedules the coordinator again in 20 seconds.
	 */
	public final void run() {
		// Dispatch first, then put the coordinator back on the timeout scheduler 20000 ms (20
		// seconds) ahead.
		this.coordinator.dispatchJobs();
		TimeoutScheduler.getInstance().schedule(this.coordinator, 20000);
	}
}
