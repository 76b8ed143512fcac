/*
 * Daemon thread, started by the constructor, that calls CoordinatorConnection.sendKeepAlive every
 * 5 seconds. CoordinatorConnection.onError sets closed, then interrupts and joins it, and being a
 * daemon it never keeps the JVM alive on its own.
 */
package com.alvilia.imogen.slave.net;

public class KeepAliveThread implements Runnable {
	private org.apache.log4j.h logger = org.apache.log4j.h.a(KeepAliveThread.class);
	private CoordinatorConnection coordinator;
	Thread thread;
	volatile boolean closed = false;

	public KeepAliveThread(CoordinatorConnection coordinator) {
		super();
		this.coordinator = coordinator;

		thread = new Thread(this);
		thread.setDaemon(true);
		thread.setName("KeepAlive");
		thread.start();
	}

	@Override
	public void run() {
		try {
			while (!closed) {
				Thread.sleep(5000);
				// Send Keep Alive to Coordinator
				coordinator.sendKeepAlive();
			}
		} catch (InterruptedException e) {
		}
		logger.e("KeepAlive closed");
	}
}
