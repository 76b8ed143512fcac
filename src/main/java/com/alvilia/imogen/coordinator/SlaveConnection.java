package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.builder.Action;
import com.alvilia.imogen.builder.TimeoutManager;
import com.alvilia.imogen.io.nexus.NioNexus;
import com.alvilia.imogen.channel.state.WritingStringState;
import com.alvilia.imogen.utils.Settings;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Manages connection from a slave.
 */
public class SlaveConnection extends PeerConnection implements Action, Comparable {

	/** Info collected about the slave */
	Settings info;

	/** The state for sending requests to the slave */
	WritingStringState sendRequestState;

	/** The current client handled by this slave, <code>null</code> if idle */
	ClientConnection client;

	/** The status connection associated with this slave */
	private StatusConnection statusConnection;

	/** The last client handled by this slave */
	ClientConnection lastClient;

	/** The last request handled by this slave */
	String lastRequest = "";

	/** Flag indicating if the slave is able to build stuff */
	private boolean available = true;

	/** Number of jobs done by this slave */
	private int jobsDone = 0;

	/**
	 * Construct a new SlaveConnection.
	 * 
	 * @param coordinator
	 *            Coordiator that owns this.
	 * @param channel
	 *            SocketChannel
	 */
	public SlaveConnection(Coordinator coordinator, SocketChannel channel) {
		super(coordinator, channel, 256);

		// Start timeout manager
		TimeoutManager.getInstance().schedule(this, 30 * 1000);

		// Set initial state.
		push(new ReadSlaveInfoState(this));

		sendRequestState = new SendRequestState(this);
	}

	/**
	 * Gives this slave to the specified client.
	 * 
	 * @param pClient
	 *            The client to bve responsible for this slave, null to remove
	 *            all clients.
	 */
	public final void setClient(ClientConnection pClient) {
		// Remove any existing clients
		if (client != null) {
			client.removeSlave(this);
		}

		client = pClient;

		if (client != null) {
			client.addSlave(this);

			if (isBlocked()) {
				// Send request to slave
				replace(sendRequestState);
			}

			log("Assigned to " + client);
		} else {
			log("Unassigned");
		}
	}

	/**
	 * Handle a result code from the slave.
	 * 
	 * @param reply
	 */
	protected final void handleResult(Settings reply) {
		TimeoutManager.getInstance().cancel(this);

		// For making decisions
		SlaveResult result = SlaveResult.valueOf((String) reply.get("result"));

		// KeepAlive messages are not logged
		if (result != SlaveResult.KeepAlive) {
			log("Received " + result);
		}
		switch (result) {
		case KeepAlive:
			// Nothing to do
			break;
		case Ready:
			available = true;
			// See if another client needs this one
			if (client != null) {
				client.removeSlave(this);
				client = null;
			}
			coordinator.balanceSlave(this);
			break;
		case Unavailable:
			available = false;
			if (client != null) {
				client.removeSlave(this);
				client = null;
			}
			break;
		case JobDone:
			if (client != null) {
				client.recordJob();
			}
			jobsDone++;
			coordinator.balanceSlave(this);
			break;
		case Ignored:
			// Add to ignore list of the client
			lastClient.recordAssignment(this);
			if (client != null) {
				client.removeSlave(this);
				client = null;
			}
			coordinator.assignClients();
			break;
		}

		info = reply;

		TimeoutManager.getInstance().schedule(this, 30 * 1000);
	}

	/**
	 * Returns a flag indicating if this slave has a client.
	 * 
	 * @return <code>true</code> if currently handling a job.
	 */
	public final boolean hasClient() {
		return client != null;
	}

	/**
	 * Get the client for whom this slave is working.
	 * 
	 * @return <code>null</code> if not busy.
	 */
	public final ClientConnection getClient() {
		return client;
	}

	/**
	 * Returns the OS this slave is running.
	 * 
	 */
	public final String getOs() {
		if (info == null) {
			return "?";
		}
		return (String) info.get("os");

	}

	/**
	 * Returns the version of the slave.
	 * 
	 */
	public final String getVersion() {
		if (info == null) {
			return "?";
		}
		return (String) info.get("version");
	}

	/**
	 * Returns the team assigned to this slave, if any.
	 * 
	 */
	public final String getTeam() {
		if (info == null) {
			return "?";
		}

		return info.getString("team", "-");
	}

	/**
	 * Returns the full info bundle about this slave.
	 * 
	 */
	public final Settings getInfo() {
		return info;
	}

	/**
	 * Associate the specified status connection with this slave.
	 * 
	 * @param pStatusConnection
	 */
	public final void setStatusConnection(StatusConnection pStatusConnection) {
		this.statusConnection = pStatusConnection;
		statusConnection.setSlave(this);
	}

	@Override
	protected final void onError(IOException t) {
		// Log what happened
		if (t == null) {
			log("Forcibly closed");
		} else {
			log("Closed: " + t);
		}

		coordinator.slaves.remove(this);
		if (client != null) {
			client.removeSlave(this);
			client = null;
		}
		TimeoutManager.getInstance().cancel(this);

		// Terminate the status connection, too
		if (statusConnection != null) {
			statusConnection.close();
			statusConnection = null;
		}
	}

	public final boolean isReady() {
		return (statusConnection != null && available);
	}

	/**
	 * Return a flag indicating if the status connection has been idle for over
	 * 15 seconds
	 */
	public final boolean isStale() {
		return (statusConnection != null && statusConnection.getIdleTime() > 15 * 1000);
	}

	public final void onTimeout() {
		log("Timed Out");
		NioNexus.getInstance().post(new DropSlaveTask(this));
	}

	/**
	 * Returns the number of jobs done by this slave.
	 * 
	 */
	public final int getJobsDone() {
		return jobsDone;
	}

	public int compareTo(Object other) {
		SlaveConnection that = (SlaveConnection) other;
		return (this.address.getHostAddress().compareTo(that.address.getHostAddress()));
	}

}
