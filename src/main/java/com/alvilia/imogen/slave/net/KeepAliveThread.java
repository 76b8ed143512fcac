package com.alvilia.imogen.slave.net;

/**
 * A thread for sending keep-alive messages over the IO channel.
 *
 */
public class KeepAliveThread implements Runnable {
	private org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(KeepAliveThread.class);
	private CoordinatorConnection connection;
	Thread thread;
	volatile boolean stopped = false;

	public KeepAliveThread(CoordinatorConnection _connection) {
		connection = _connection;

		/* Start the keep-alive thread */
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.setName("KeepAlive");
		thread.start();
	}

	public void run() {
		try {
			while (!stopped) {
				Thread.sleep(5000);
				connection.sendKeepAlive(); /* ping */
			}
		} catch (InterruptedException e) {
		}
		log.info("KeepAlive closed");
	}

}
