/*
 * Keeps one process-wide pool of connections to a cache server, sized to the processor count.
 * connect replaces any existing pool and opens every connection up front. Callers borrow a
 * connection, use it and must return it, because disconnect refuses to close a pool while a
 * connection is still out. Observers are told when a connect attempt ends and when a pool is
 * closed.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.error.BuildException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Observable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * An instance of the imogen cache open connected to the specified server.
 */
public final class RemoteCache extends Observable {

	public static RemoteCache getInstance() {
		return instance;
	}

	/**
	 * Connections are borrowed for a (typically short) period of time to
	 * send a command to the server.
	 */
	public final boolean connect(String host) throws IOException {
		boolean result = false;
		// Closes any existing pool first; if connections are still borrowed this throws
		// BuildException, so connect fails before opening anything.
		disconnect();
		try {
			// Establish initial connection before doing anything else
			ImogenConnection connection = ImogenConnection.open(host);
			address = connection.getAddress();

			connections =
					new ArrayBlockingQueue(poolSize);
			connections.add(connection);

			// Create one connection per available processor
			for (int i = 1; i < poolSize; ++i) {
				connection = ImogenConnection.open(host);
				connections.add(connection);
			}
			result = true;
		} catch (IOException e) {
			// On a failed open, the connections already opened are closed and the pool is reset to
			// null, so isConnected reports false before the exception is rethrown.
			if (connections != null) {
				while (!connections.isEmpty()) {
					((ImogenConnection) connections.poll()).close();
				}
				connections = null;
			}
			throw e;
		} finally {
			// Runs whether connect succeeded or threw, so observers hear of every attempt.
			setChanged();
			notifyObservers();
		}
		return result;
	}

	final void disconnect() {
		if (connections != null) {
			// A full queue means every borrowed connection has been returned.
			if (connections.size() == poolSize) {
				while (!connections.isEmpty()) {
					try {
						ImogenConnection connection = (ImogenConnection) connections.take();
						connection.close();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				connections = null;
				setChanged();
				notifyObservers();
			} else {
				throw new BuildException("RemoteCache connections not freed");
			}
		}
	}

	public final InetSocketAddress getAddress() {
		return address;
	}

	public final boolean isConnected() {
		return connections != null;
	}

	public final ImogenConnection borrowConnection() {
		try {
			// Blocks until another caller returns a connection; an interrupt is turned into a
			// BuildException.
			return (ImogenConnection) connections.take();
		} catch (InterruptedException e) {
			throw new BuildException(e);
		}
	}

	public final void returnConnection(ImogenConnection connection) {
		try {
			// The queue's capacity equals the pool size, so returning a borrowed connection finds
			// space.
			connections.put(connection);
		} catch (InterruptedException e) {
			throw new BuildException(e);
		}
	}


	private static final int poolSize = Runtime.getRuntime().availableProcessors();
	private static final RemoteCache instance = new RemoteCache();

	private BlockingQueue connections; // BlockingQueue<ImogenConnection>
	private InetSocketAddress address;

}
