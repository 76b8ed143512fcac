package com.alvilia.imogen.coordinator;

/**
 * Task for closing a dead client connection.
 */
final class DropClientTask implements Runnable {

	/** Client to be dropped */
	private ClientConnection client;

	/**
	 * Constructor.
	 * 
	 * @param client
	 *            Client to be dropped.
	 */
	DropClientTask(ClientConnection client) {
		this.client = client;
	}

	public final void run() {
		client.close();
	}

}
