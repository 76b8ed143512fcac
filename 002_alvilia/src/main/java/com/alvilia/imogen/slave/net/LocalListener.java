/*
 * Serves one request per connection on a server socket bound to the local address at port 8113.
 * The client sends one UTF string: "Get Status" returns the slave's status info serialized with
 * '|', and "Update" stores the incoming slave.jar under the base directory's update folder and
 * restarts through the wrapper. Anything else gets "Unknown command". The loop runs until close2
 * closes the server socket.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.system.NetworkUtils;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.Settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;

import org.apache.log4j.h;
import org.tanukisoftware.wrapper.WrapperManager;

public class LocalListener extends Thread {
	private final h logger;
	private final Slave slave;
	private final ServerSocketChannel serverChannel;

	public LocalListener(Slave slave) throws IOException {
		super("Local Listener");
		this.logger = h.a(LocalListener.class);
		this.slave = slave;
		this.serverChannel = ServerSocketChannel.open();
		// Lets the port be bound again right after a restart, even while old connections to it are
		// still in TIME_WAIT.
		serverChannel.socket().setReuseAddress(true);
		// Ranks bandwidth highest, latency next and connection time lowest.
		serverChannel.socket().setPerformancePreferences(1, 3, 2);
		serverChannel.socket().bind(new InetSocketAddress(NetworkUtils.getLocalAddress(), 8113));
	}

	public final void close2() {
		try {
			System.out.println("Closing: " + serverChannel.socket());
			// Closing the socket makes a blocked accept fail, and run then leaves its loop because
			// isClosed is true.
			serverChannel.socket().close();
			serverChannel.close();
		} catch (IOException e) {
			// Well we tried..
		}
	}

	@Override
	public void run() {
		while (!serverChannel.socket().isClosed()) {
			Socket connection = null;
			DataInputStream in = null;
			DataOutputStream out = null;
			try {
				connection = serverChannel.socket().accept();
				connection.setKeepAlive(true);
				connection.setTcpNoDelay(true);
				connection.setPerformancePreferences(1, 3, 2);
				logger.b("Connection from: " + connection);

				in = new DataInputStream(connection.getInputStream());
				out = new DataOutputStream(connection.getOutputStream());

				// readUTF expects a two-byte length followed by modified UTF-8, so clients must
				// send the command with writeUTF.
				String command = in.readUTF();
				if (command.equals("Get Status")) {
					Settings info = slave.getStatusInfo();
					out.writeUTF(info.serialize('|'));
				} else if (command.equals("Update")) {
					File updateDir = new File(Platform.getHelper().getBaseDir(), "update");
					updateDir.mkdirs();

					File updateFile = new File(updateDir, "slave.jar");
					logger.e("Receiving update from " + connection.getInetAddress());

					// The update data is read from the same input stream, right after the command
					// string.
					NetworkUpdate.receive(in, updateFile);

					logger.e("Restarting to invoke auto-update");
					WrapperManager.restart();
				} else {
					out.writeUTF("Unknown command");
					logger.c("Unknown command: " + command);
				}
			} catch (AsynchronousCloseException x) {
				logger.e("Forcibly closed");
			} catch (Exception x) {
				// Any other failure is only logged; the loop goes on to accept the next
				// connection.
				logger.c(x, x);
			} finally {
				StreamUtils.closeQuietly(in);
				StreamUtils.closeQuietly(out);
				StreamUtils.closeQuietly(connection);
			}
		}
		logger.e("Stopped: " + getClass().getSimpleName());
	}
}
