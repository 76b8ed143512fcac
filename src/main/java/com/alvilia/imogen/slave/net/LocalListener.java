/*
 * Serves one-shot TCP commands on port 8113 of the local address: a thread accepts one connection
 * at a time, reads a single UTF string, acts on it and closes the socket. Only the status and
 * unknown-command cases write a reply. The others change the slave state or the log level, or
 * install an update and restart. shutdown closes the server channel, which ends the accept loop,
 * and joins the thread.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;

import org.apache.log4j.Level;
import org.tanukisoftware.wrapper.WrapperManager;

/*
 * Listens on the local address for commands. We support: 
 * 
 * 		"Get Status"	- replies with the slave status
 * 		"Update" 	- receives a new slave.jar and restarts to apply it
 * 		"Restart" 	- restarts the slave
 * 		"Quit" 		- closes the slave
 * 		"Pause" 	- pause the slave
 * 		"Log Trace", "Log Debug", "Log Info", "Log Warn" - set the root log level
 * 
 */
public class LocalListener extends Thread {
	private final Slave slave;
	private final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(LocalListener.class);
	private final ServerSocketChannel serverChannel;
	
	public LocalListener(Slave slave) throws IOException {
		super("Local Listener");
		this.slave = slave;
		serverChannel = ServerSocketChannel.open();
		serverChannel.socket().setReuseAddress(true);
		// These weights rank latency highest, bandwidth second and connection time last.
		serverChannel.socket().setPerformancePreferences(1, 3, 2);
		serverChannel.socket().bind(new InetSocketAddress(Network.getLocalAddress(), 8113));
	}

	public final void shutdown() {
		log.info("Closing: " + serverChannel.socket());
		// Closing the channel makes a blocked accept throw AsynchronousCloseException, and the
		// closed socket ends the while loop; join then waits for run to log its stop.
		IoUtils.closeQuietly(serverChannel);
		try {
			this.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (!serverChannel.socket().isClosed()) {
			Socket socket = null;
			DataInputStream in = null;
			DataOutputStream out = null;
			try {
				socket = serverChannel.socket().accept();
				socket.setKeepAlive(true);
				socket.setTcpNoDelay(true);
				socket.setPerformancePreferences(1, 3, 2);
				log.error("Connection from: " + socket);

				in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
				
				// The command uses writeUTF framing, a two-byte length followed by modified UTF-8,
				// the same form NetworkUpdate.sendUpdate writes as its header.
				String command = in.readUTF();
				if (command.equals("Get Status")) {
					StringMap status = slave.getStatus();
					out.writeUTF(status.serialize('|'));
				} else if (command.equals("Update")) {
					File updateFolder = new File(Platform.getPlatformInfo().getBaseDir(), "update");
					updateFolder.mkdirs();
					File slaveJar = new File(updateFolder, "slave.jar");
					
					log.info("Receiving update from " + socket.getInetAddress());
					// The rest of the stream is a length-prefixed file, read straight into
					// update/slave.jar. The wrapper restart happens only if the file arrives
					// whole, since a failure throws past it.
					NetworkUpdate.receive(in, slaveJar);
					log.info("Restarting to invoke auto-update");
					WrapperManager.restart();
				} else if (command.equals("Restart")) {
					slave.getStateMachine().onRestart();
				} else if (command.equals("Quit")) {
					slave.getStateMachine().onClose();
				} else if (command.equals("Pause")) {
					slave.getStateMachine().onPause();
				} else if (command.equals("Log Trace")) {
					org.apache.log4j.Logger.getRootLogger().setLevel(Level.TRACE);
				} else if (command.equals("Log Debug")) {
					org.apache.log4j.Logger.getRootLogger().setLevel(Level.DEBUG);
				} else if (command.equals("Log Info")) {
					org.apache.log4j.Logger.getRootLogger().setLevel(Level.INFO);
				} else if (command.equals("Log Warn")) {
					org.apache.log4j.Logger.getRootLogger().setLevel(Level.WARN);
				} else {
					out.writeUTF("Unknown command");
					log.fatal("Unknown command: " + command);
				}

			} catch (AsynchronousCloseException e) {
			} catch (Exception e) {
				log.fatal(e, e);
			} finally {
				IoUtils.closeQuietly(in);
				IoUtils.closeQuietly(out);
				IoUtils.closeQuietly(socket);
			}
		}
		log.info("Stopped: " + this.getClass().getSimpleName());
	}
}
