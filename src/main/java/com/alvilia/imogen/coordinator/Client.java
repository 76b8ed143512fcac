package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.imogen.io.nexus.Nexus;
import com.alvilia.imogen.d.a.socketstate.WaitingState;
import com.alvilia.imogen.d.a.socketstate.WriteStringState;
import com.alvilia.imogen.utils.StringMap;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Represents a client connection to the coordinator.
 */
public class Client extends Connection implements Task, Comparable {
	/** The slave assigned to this job. */
	Slave2 slave;
	
	/** The slave who most recently executed a job for this client. */
	Slave2 lastSlave;
	
	/** Information about this client. */
	StringMap info;
	
	/** Current task for writing to the slave. */
	WriteStringState jobState;
	
	/** Team name compared with the team of the assigned slave's request. */
	String teamName = "";
	
	/** Connection for exchanging job requests with the client. */
	private ClientConnection connection;
	
	/** Tells if this connection last reported itself as available. */
	private boolean available = true;
	
	/** Count of jobs done for this slave. */
	private int jobsDone = 0;

	/**
	 * Creates a new client.
	 * @param coordinator The coordinator which is accepting clients.
	 * @param channel The connected channel.
	 */
	public Client(Coordinator coordinator, SocketChannel channel) {
		super(coordinator, channel, 256);
		// Arms a 30-second timeout so a client that never sends its information reaches run3;
		// onMessage cancels and re-arms it on every message.
		TimeoutScheduler.getInstance().schedule(this, 30000);
		// Reading the client's information is the first state. jobState is built now but only
		// entered when a slave is assigned or chosen by selectNextState.
		pushState(new ReadingInformation(this));
		jobState = new SendingRequest(this);
	}
	
	/**
	 * Assigns or unassigns a slave from the job.
	 * @param slave The slave to assign, or <code>null</code> to unassign
	 * the current job.
	 */
	public final void setSlave(Slave2 slave) {
		// Detach from the previous slave first so its client list never keeps a client that has
		// moved on. Reassigning the same slave removes it and adds it back.
		if (this.slave != null) {
			this.slave.removeClient(this);
		}
		this.slave = slave;

		if (slave != null) {
			slave.addClient(this);
			
			// If we've finished the last job, charge on!
			if (this.isBlocked()) {
				// Only a blocked connection is switched to the job state; otherwise the current
				// state is left running.
				this.replaceState(this.jobState);
			}
			this.log("Assigned to " + slave);
		} else {
			this.log("Unassigned");
		}
	}
	
	/**
	 * Handles a status message received from the connection.
	 * @param message The received message.
	 */
	protected final void onMessage(StringMap message) {
		// Cancel before handling so the timeout cannot fire mid-update; it is re-armed at the end.
		TimeoutScheduler.getInstance().cancel(this);
		// valueOf throws for an unknown result text, and throws NullPointerException if "result"
		// is missing; the timeout then stays cancelled.
		final SlaveStatus status = SlaveStatus.valueOf((String) message.get("result"));
		// KeepAlive is the only status not passed to log.
		if (status != SlaveStatus.KeepAlive) {
			this.log("Received " + status);
		}
		// KeepAlive and any status not listed only update info and the timer.
		switch (status) {
			case Ready:
				// Mark available and release the slave before rebalance, so rebalance sees this
				// client unassigned.
				this.available = true;
				if (this.slave != null) {
					this.slave.removeClient(this);
					this.slave = null;
				}
				this.coordinator.rebalance(this);
				break;
			case JobDone:
				// JobDone keeps the current slave; the job is counted on both the slave and this
				// client.
				if (this.slave != null) {
					this.slave.recordJob();
				}
				this.jobsDone++;
				this.coordinator.rebalance(this);
				break;
			case Unavailable:
				// Unavailable drops the slave without rebalancing; isActive returns false until a
				// later Ready.
				this.available = false;
				if (this.slave != null) {
					 this.slave.removeClient(this);
					 this.slave = null;
				}
				break;
			case Ignored:
				// Ignored records the contact on lastSlave, releases the current slave and lets
				// the coordinator dispatch again.
				this.lastSlave.touchClient(this);
				if (this.slave != null) {
					this.slave.removeClient(this);
					this.slave = null;
				}
				this.coordinator.dispatchJobs();
				break;
		}
		// The whole latest message replaces info, so getOs, getVersion, getTeam and isSleeping
		// read the newest status.
		this.info = message;
		TimeoutScheduler.getInstance().schedule(this, 30000);
	}
	
	/**
	 * Tells if a slave has been assigned to this client.
	 * @return <code>true</code> if a slave is assigned to this task.
	 */
	public final boolean hasSlave() {
		return (this.slave != null);
	}
	
	/**
	 * Finds the slave assigned to this job.
	 * @return The slave running this job.
	 */
	public final Slave2 getSlave() {
		return this.slave;
	}
	
	/**
	 * Gets the operating system of this client.
	 * @return The reported operating system, or "?".
	 */
	public final String getOs() {
		// "?" is returned only until the first message has been handled.
		if (this.info == null) {
			return "?";
		}
		return (String) this.info.get("os");
	}
	
	/**
	 * Gets the imogen version running on this client.
	 * @return The reported version, or "?".
	 */
	public final String getVersion() {
		if (this.info == null) {
			return "?";
		}
		return (String) this.info.get("version");
	}
	
	/**
	 * Gets the team running on this client.
	 * @return The reported team, "-" if none, or "?".
	 */
	public final String getTeam() {
		if (this.info == null) {
			return "?";
		}
		return this.info.getString("team", "-");
	}
	
	/**
	 * Gets all information sent by this client.
	 * @return The most recently received message.
	 */
	public final StringMap getInfo() {
		return this.info;
	}
	
	/**
	 * Sets the connection which is managing this client's job asynchronously.
	 * @param connection The connection to attach.
	 */
	public final void setConnection(ClientConnection connection) {
		this.connection = connection;
		// Links both ways: the connection is told which client owns it.
		connection.setSlave(this);
	}
	
	/* (non-Javadoc)
	 * @see com.alvilia.imogen.coordinator.Connection#onError(java.io.IOException)
	 */
	@Override
	protected final void onError(IOException e) {
		// A null exception marks a forced close rather than an I/O failure.
		if (e == null) {
			this.log("Forcibly closed");
		} else {
			this.log("Closed: " + e);
		}
		this.coordinator.removeSlave(this);
		if (this.slave != null) {
			this.slave.removeClient(this);
			this.slave = null;
		}
		// Cancel the timeout so run3 cannot run for a closed client.
		TimeoutScheduler.getInstance().cancel(this);
		
		if (this.connection != null) {
			// Dropping the connection makes isActive and isTimedOut report false from now on.
			this.connection.close();
			this.connection = null;
		}
	}
	
	/**
	 * Tells if this task is still waiting for completion information.
	 * @return <code>true</code> if a connection is attached and this client
	 * reported itself as available.
	 */
	public final boolean isActive() {
		return (this.connection != null) && this.available;
	}
	
	/**
	 * Tells if the attached connection has been idle for too long.
	 * @return <code>true</code> if the connection has been idle for more than 15 seconds.
	 */
	public final boolean isTimedOut() {
		// The idle limit is 15000 ms, half the 30-second message timeout.
		return (this.connection != null)
			&& (this.connection.getIdleTime() > 15000);
	}
	
	/* (non-Javadoc)
	 * @see com.alvilia.imogen.builder.Task#run3()
	 */
	public final void run3() {
		this.log("Timed Out");
		Nexus.getInstance().enqueue(new SlaveStopTask(this));
	}
	
	/**
	 * @return the jobsDone
	 */
	public final int getJobsDone() {
		return this.jobsDone;
	}
	
	/**
	 * @return <code>true</code> if this process has been put to sleep
	 */
	public final boolean isSleeping() {
		// Any non-null "sleeping" value counts, whatever its text.
		return ((this.info != null) && (this.info.getString("sleeping", null) != null)); 
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		final Client other = (Client) o;
		return this.peer.getAddressText().compareTo(other.peer.getAddressText());
	}

	/**
	 * Pushes the idle state if no slave is assigned or the slave's request
	 * belongs to the same team, otherwise pushes the job state.
	 */
	final void selectNextState() {
		if (this.slave == null) {
			this.pushState(WaitingState.INSTANCE);
			return;
		}
		final String team = this.slave.getRequest().encode();
		// The match ignores case, so "Alpha" and "alpha" both lead to the idle state. teamName
		// starts as "", so by default only an empty team matches.
		if (team.equalsIgnoreCase(this.teamName)) {
			this.pushState(WaitingState.INSTANCE);
			return;
		}
		this.pushState(this.jobState);
	}
}
