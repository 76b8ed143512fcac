/*
 * Runs the slave's side of the coordinator link as a channel state machine over the command
 * socket, while status goes out on a second socket through StatusSender. Construction starts a
 * keep-alive thread that calls sendKeepAlive every five seconds, then starts the machine in the
 * InfoSender state. Received requests come through handleRequest and are forwarded, flagged, to
 * the slave's own state machine. onError tears everything down and restarts the slave only after a
 * real failure.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.discovery.FlaggedMessage;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.coordinator.SlaveStatus;
import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.ReadStringState;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.StringMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/**
 * Connection to the coordinator: receives its commands and sends status.
 *
 */
public class CoordinatorConnection extends ChannelStateMachine {
	private final static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(CoordinatorConnection.class);
	private final HostName peer;
	private final Slave slave;
	final ReadStringState commandReceiver;
	private final StatusSender statusSender;
	private final KeepAliveThread keepAlive;
	
	public CoordinatorConnection(final Slave _slave, SocketChannel commandChannel, SocketChannel statusChannel) {
		super(commandChannel, 2048);
		this.peer = HostNameResolver.getInstance().resolve(commandChannel.socket().getInetAddress());
		// The keep-alive thread starts inside its constructor and will call sendKeepAlive, so
		// statusSender must already exist.
		this.statusSender = new StatusSender(_slave, this, statusChannel);
		this.keepAlive = new KeepAliveThread(this);
		this.slave = _slave;
		InfoSender infoSender = new InfoSender(this, this.slave);
		this.commandReceiver = new CommandReceiver(this);
        super.start(infoSender);
		log.info("Receiving commands from coordinator " + peer.getShortName());
	}

	@Override
	protected final void onError(IOException exception) {
		if (exception != null)
			log.info("Coordinator connection broken: " + exception);
		else
			log.info("Coordinator connection closed");
		slave.clearCoordinatorLink(null);
		// Setting the flag and interrupting wakes the sleeping thread; join then waits for it, so
		// no keep-alive reaches statusSender after close.
		keepAlive.stopped = true;
		try {
			keepAlive.thread.interrupt();
			keepAlive.thread.join();
		} catch (InterruptedException e2) { }
		statusSender.close();
		// A null exception means an orderly close, which does not restart the slave.
		if (exception != null)
			slave.restart();
	}

	/*
	 * Handles a request map received from the coordinator.
	 */
	final void handleRequest(final StringMap request) {
		String req = (String) request.get("request");
		InetAddress from = null;
		try {
			from = InetAddress.getByName((String) request.get("from"));
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// An unresolvable "from" discards the request, which is then logged as a null request.
			req = null;
		}
		if (req != null) {
			FlaggedMessage m = new FlaggedMessage(from, req);
			m.setFlag(true); /* Signals that it's a request from coordinator via socket */

			if (log.isDebugEnabled())
				log.debug("Coordinator Request: " + req);
			slave.getStateMachine().handleRequest(m);
		} else {
			log.warn("Null request?");
		}
	}

	@Override
	public final String describe() {
		return "Slave -> Coordinator";
	}

	/**
	 * Synchronized so the keep-alive thread and other callers hand events to statusSender one at a
	 * time.
	 */
	public final synchronized void send(SlaveStatus e) {
		statusSender.sendEvent(e);
	}

	public final synchronized void sendJobDone() {
		statusSender.sendEvent(SlaveStatus.JobDone);
	}

	public final synchronized void sendKeepAlive() {
		statusSender.sendEvent(SlaveStatus.KeepAlive);
	}

	public final HostName getPeer() {
		return peer;
	}
}
