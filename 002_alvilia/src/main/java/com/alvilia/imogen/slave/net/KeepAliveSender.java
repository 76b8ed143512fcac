/*
 * Opens a plain socket to the coordinator's admin port and, on a thread started by the
 * constructor, writes the int 3 once and then one byte every 10 seconds. close closes the socket,
 * sets the flag, then interrupts and joins the thread. run ends either on the interrupted sleep or
 * on the IOException from writing to the closed socket.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.io.StreamUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public final class KeepAliveSender implements Runnable {

	private Socket socket;
	private Thread thread;
	private volatile boolean closed = false;

	public KeepAliveSender(InetAddress coordinator, int adminPort) throws IOException {
		socket = SocketFactory.getDefault().createSocket(coordinator, adminPort);
		thread = new Thread(this);
		thread.setName("KeepAlive");
		thread.start();
	}

	@Override
	public final void run() {
		try {
			DataOutputStream keepAlive = new DataOutputStream(socket.getOutputStream());
			keepAlive.writeInt(3);
			while (!closed) {
				Thread.sleep(10000L);
				keepAlive.write(1);
				keepAlive.flush();
			}
		} catch (IOException e) {
			// Socket has been closed.
		} catch (InterruptedException e) {
			// Socket has been closed.
		}
	}

	/**
	 * Close this KeepAliveSender
	 */
	public final void close() {
		StreamUtils.closeQuietly(socket);
		closed = true;
		try {
			thread.interrupt();
			thread.join();
		} catch (InterruptedException e) {
		}
	}
}
