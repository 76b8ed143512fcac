package com.alvilia.imogen.coordinator;

/**
 * Calls close() on the job given at construction each time it runs.
 */
final class JobStopTask implements Runnable {
	private Slave2 job;

	JobStopTask(Slave2 slave) {
		job = slave;
	}

	public final void run() {
		job.close();
	}
}
