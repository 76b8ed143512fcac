package com.alvilia.imogen.coordinator;

/**
 * Calls close() on the client given at construction each time it runs.
 */
final class SlaveStopTask implements Runnable {
	private Client slave;

	SlaveStopTask(Client client) {
		slave = client;
	}

	public final void run() {
		slave.close();
	}
}
