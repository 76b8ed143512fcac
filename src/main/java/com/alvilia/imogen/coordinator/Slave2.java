package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.imogen.discovery.FlaggedMessage;
import com.alvilia.imogen.io.nexus.Nexus;
import com.alvilia.imogen.d.a.socketstate.ReadStringState;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.util.XmlLineList;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents a connection to a slave, from which we accept requests,
 * and execute jobs on.
 */
public final class Slave2 extends Connection implements Task, Comparable {
	/** The port at which this slave is listening for client connections. */
	int port;

	/** Information sent by this slave when it arrived. */
	StringMap info;

	private String tools;

	/** State for receiving job requests. */
	ReadStringState handler;

	/** Most recently parsed job request from the slave. */
	private FlaggedMessage request;

	/** Count of jobs run on this slave. */
	private int jobCount;

	/** Client sockets who are currently submitting jobs to this slave. */
	private List clients = new LinkedList();

	/** Maps each client to the last time it notified me. */
	private Map clientTimes = new HashMap();

	/** Time of the last activity; never updated. */
	private long lastActivity = 0;

	/**
	 * Creates a new slave by waiting to receive the slave details
	 * @param coordinator The coordinator which is accepting slaves.
	 * @param newChannel The connected channel.
	 */
	public Slave2(Coordinator coordinator, SocketChannel newChannel) {
		super(coordinator, newChannel, 256);
		final Handshake handshake = new Handshake(this, coordinator);
		// The request handler is created now but the handshake is started first.
		this.handler = new ReceivingRequests(this);

		this.start(handshake);
		// 30-second timeout. handleRequest cancels it on each line and re-arms it only after a
		// request with a body.
		TimeoutScheduler.getInstance().schedule(this, 30000);
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.coordinator.Connection#onError(java.io.IOException)
	 */
	@Override
	public final void onError(IOException e) {
		// The three branches differ only in the text passed to log.
		if (e == null) {
			this.log("Forcibly closed");
		} else if ((e.getMessage() != null) && e.getMessage().equals("Closed")) {
			this.log("Closed");
		} else {
			this.log("Closed: " + e);
		}
		this.coordinator.removeJob(this);
		TimeoutScheduler.getInstance().cancel(this);

		// Untie the clients.
		final List clients = new ArrayList(this.clients.size());
		clients.addAll(this.clients);
		for (Iterator it = clients.iterator(); it.hasNext();) {
			final Client client = (Client) it.next();
			client.setSlave(null);
		}
	}

	/**
	 * Processes an attempt from the client to send their tools, body and parameters.
	 * @param inputLine The received line.
	 * @return <code>false</code> if the connection should end.
	 */
	public final synchronized boolean handleRequest(String inputLine) {
		// Cancelled while processing; every path returning false leaves it cancelled.
		TimeoutScheduler.getInstance().cancel(this);
		this.request = new FlaggedMessage(this.getPeer().getAddress(), inputLine);
		// A request with this fixed checksum is the finishing message and ends the connection.
		if (this.request.sequence == 1364416515) {
			this.log("Received finished");

			// This ends the connection, so return false.
			return false;
		}

		if (this.request.body != null) {
			// Retrieve all toolsets from the request, and find their names.
			final StringMap map = StringMap.deserialize((String) StringMap.deserialize(this.request.body).get("toolsets"));
			final XmlLineList toolList = new XmlLineList();
			// Scans from 0 and stops at the first missing index. With 0, 1 and 3 present, only two
			// names are listed.
			for (int i = 0; map.get("toolset." + i) != null; i++) {
				final StringMap toolset = StringMap.deserialize((String) map.get("toolset." + i));
				toolList.add((String) toolset.get("name"));
			}
			// Names are joined with ", ", e.g. "a, b".
			final String toolText = toolList.join(", ");

			// Only report if this is a change.
			if (!toolText.equals(this.tools)) {
				this.tools = toolText;
				this.log("Request for " + this.tools);
				this.coordinator.dispatchJobs();
			}
			TimeoutScheduler.getInstance().schedule(this, 30000);
			return true;
		} else {
			// A request without a body ends the connection.
			this.log("Client gave no parameters! " + this.request);
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.coordinator.Connection#describe()
	 */
	@Override
	public final String describe() {
		final StringBuilder text = new StringBuilder();
		text.append(this.peer.getShortName());
		text.append("/");
		// Worked example: port 8131 gives (8131 - 8111) / 10 = 2. Integer division truncates
		// toward zero, so 8102 through 8120 all give 0.
		text.append((this.port - 8111) / 10);

		return text.toString();
	}

	/**
	 * Increases my job count.
	 */
	public final void recordJob() {
		this.jobCount++;
	}

	/**
	 * @return My job count.
	 */
	public final int getJobCount() {
		return this.jobCount;
	}

	/**
	 * Adds a client to my assigned-client list.
	 * @param client The client to add.
	 */
	public final void addClient(Client client) {
		// Duplicates are allowed; removeClient drops one occurrence per call.
		this.clients.add(client);
	}

	/**
	 * Gets the number of clients currently attached.
	 * @return The number attached.
	 */
	public final int getClientCount() {
		return this.clients.size();
	}

	/**
	 * @return Description of the tools this slave is responding to.
	 */
	public final String getTools() {
		if (this.tools == null) {
			return "?";
		}
		return this.tools;
	}

	/**
	 * @return the operating system of this slave, or "?"
	 */
	public final String getOs() {
		if (this.info == null) {
			return "?";
		}
		return (String) this.info.get("os");
	}

	/**
	 * @return the MAC address of this slave, or "?"
	 */
	public final String getMac() {
		if (this.info == null) {
			return "?";
		}
		return (String) this.info.get("mac");
	}

	/**
	 * @return the imogen version number, or "?"
	 */
	public final String getVersion() {
		if (this.info == null) {
			return "?";
		}
		return (String) this.info.get("version");
	}

	/**
	 * @return the request
	 */
	public final FlaggedMessage getRequest() {
		return this.request;
	}

	/**
	 * Detaches the specified client from this slave.
	 * @param client The client to remove.
	 */
	public final void removeClient(Client client) {
		this.clients.remove(client);
	}

	/**
	 * Tells if this slave has informed me of both params and tools.
	 * @return <code>true</code> if params and tools are present.
	 */
	public final boolean isConfigured() {
		// Needs a parsed request and a non-empty tool list. A request with no toolsets leaves
		// tools as "" and so reads as unconfigured.
		return ((this.request != null) && (this.tools != null) && (this.tools.length() > 0)); 
	}

	/**
	 * Notes that this client contacted me.
	 * @param client The client which has touched me.
	 */
	public final void touchClient(Client client) {
		// The time is boxed to a Long, which isClientAlive casts back.
		this.clientTimes.put(client, System.currentTimeMillis());
	}

	/**
	 * @param client The client to test.
	 * @return <code>true</code> if this client has contacted me
	 * within 30 seconds, or otherwise <code>false</code> meaning
	 * the client has gone away.
	 */
	public final boolean isClientAlive(Client client) {
		final Long time = (Long) this.clientTimes.get(client);
		// Alive means touched less than 30000 ms ago; a client never touched reads as gone.
		return ((time != null) && ((System.currentTimeMillis() - time) < 30000));
	}

	/**
	 * @return <code>true</code> if timing out; currently never reported.
	 */
	public final boolean isTimingOut() {
		return (0L > 10000L);
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.builder.Task#run3()
	 */
	public final void run3() {
		this.log("Timed out");
		// The stop is queued on the Nexus rather than run here.
		Nexus.getInstance().enqueue(new JobStopTask(this));
	}

	/**
	 * @return the port
	 */
	public final int getPort() {
		return port;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public final int compareTo(Object o) {
		final Slave2 other = (Slave2) o;
		// Ordering is whatever peer.compareByAddress defines.
		return this.peer.compareByAddress(other.peer);
	}
}
