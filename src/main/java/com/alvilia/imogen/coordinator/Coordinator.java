package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.io.nexus.Nexus;
import com.alvilia.imogen.slave.ConnectionRegistry;
import com.alvilia.imogen.utils.RecentLogBuffer;
import com.alvilia.util.ObservableList;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Coordinator accepts connections from clients and slaves and keeps a queue of
 * jobs and a list of slaves. It pairs up available slaves with jobs so that
 * slaves are sent to the least busy job first.
 */
public final class Coordinator implements Task {
	private CoordinatorOptions options;

	/**
	 * All debug and error messages are stored in {@code log}.
	 */
	private RecentLogBuffer log = new RecentLogBuffer();
	ObservableList slaves = new ObservableList( new ArrayList() );
	private ObservableList jobs = new ObservableList( new ArrayList() );
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm:ss.SSS" );

	/**
	 * @throws IOException
	 *             if the Coordinator cannot bind to ports 8115, 8116 or 8117.
	 */
	public Coordinator(CoordinatorOptions options) throws IOException {
		this.options = options;

		log( "Coordinator", "Starting" );

		ArrayList opened = new ArrayList();
		try {
			// Listen for clients.
			InetSocketAddress address = new InetSocketAddress( Network.getLocalAddress(), 8115 );
			ServerSocketChannel serverSocket = ServerSocketChannel.open();
			opened.add( serverSocket );
			serverSocket.configureBlocking( false );
			serverSocket.socket().bind( address );
			Nexus.getInstance().registerAcceptor( serverSocket, new ClientAcceptor( this ) );
			log( "Coordinator", "Waiting for clients on " + address );

			// Listen for slaves waiting for work.
			address = new InetSocketAddress( Network.getLocalAddress(), 8116 );
			serverSocket = ServerSocketChannel.open();
			opened.add( serverSocket );
			serverSocket.configureBlocking( false );
			serverSocket.socket().bind( address );
			Nexus.getInstance().registerAcceptor( serverSocket, new SlaveAcceptor( this ) );
			log( "Coordinator", "Waiting for slaves on " + address );

			// Receive status reports from slaves.
			address = new InetSocketAddress( Network.getLocalAddress(), 8117 );
			serverSocket = ServerSocketChannel.open();
			opened.add( serverSocket );
			serverSocket.configureBlocking( false );
			serverSocket.socket().bind( address );
			Nexus.getInstance().registerAcceptor( serverSocket, new SlaveStatusAcceptor( this ) );
			log( "Coordinator", "Waiting for slaves status reports on " + address );
		} catch (IOException e) {
			for (Iterator iter = opened.iterator(); iter.hasNext();) {
				try {
					((ServerSocketChannel) iter.next()).close();
				} catch (IOException ignored) {
				}
			}
			throw e;
		}

		// Register this task with the scheduler (20 seconds).
		TimeoutScheduler.getInstance().schedule( this, 20000 );
	}

	final void log(String subject, String message) {
		log.log( subject, message );

		String time = timeFormat.format( new Date() );
		System.out.println( time + " [" + subject + "] " + message );
	}

	/**
	 * A job with the same host and port replaces the listed one, which is stopped before removal.
	 * Each host and port pair therefore appears at most once in the queue.
	 */
	public final void addJob(Slave2 job) {
		HostName host = job.getPeer();
		int port = job.getPort();

		// Before adding a new job entry, check that we're not a repeat job.
		Slave2 existingJob = null;
		for (Iterator iter = jobs.iterator(); iter.hasNext();) {
			Slave2 listedJob = (Slave2) iter.next();

			if (listedJob.getPeer().equals( host )
				&& listedJob.getPort() == port)
			{
				existingJob = listedJob;
				break;
			}
		}

		if (existingJob != null) {
			existingJob.close();
			jobs.remove( existingJob );
		}

		jobs.add( job );

		// We have a new job in the queue, see if there's slaves to be shuffled
		// off onto it.
		dispatchJobs();
	}

	/**
	 * Returns the first match. acceptSlave keeps at most one slave per host.
	 */
	private Client findSlave(HostName slaveName) {
		for (Iterator iter = slaves.iterator(); iter.hasNext();) {
			Client client = (Client) iter.next();
			if (client.getPeer().equals( slaveName )) {
				return client;
			}
		}
		return null;
	}

	/**
	 * Removes a job from the job queue.
	 */
	public final void removeJob(Slave2 job) {
		jobs.remove( job );
	}

	/**
	 * Removes a slave from the slave list.
	 */
	public final void removeSlave(Client slave) {
		slaves.remove( slave );
	}

	/**
	 * @return The number of slaves for which {@code hasSlave()} is true.
	 */
	public final int countAssignedSlaves() {
		// Counts the slaves that already have a job.
		int busyCount = 0;

		for (Iterator iter = slaves.iterator(); iter.hasNext();) {
			Client client = (Client) iter.next();
			if (client.hasSlave()) {
				busyCount++;
			}
		}

		return busyCount;
	}

	public final int getSlaveCount() {
		return slaves.size();
	}

	public final int countSlaves() {
		return slaves.size();
	}

	public final int jobCount() {
		return jobs.size();
	}

	public final ObservableList getJobs() {
		return jobs;
	}

	public final RecentLogBuffer getLog() {
		return log;
	}

	public final ObservableList getSlaves() {
		return slaves;
	}

	/**
	 * Assigns slaves to jobs. Should be called whenever a slave becomes ready
	 * to work or a job is created.
	 */
	public final void dispatchJobs() {
		int unassigned = getSlaveCount() - countAssignedSlaves();

		// The post-decrement runs the loop at most the initial count of times.
		while (unassigned-- > 0) {
			Slave2 job = selectLeastLoadedJob();
			if (job == null) {
				// There are no jobs take on the slave(s).
				return;
			}

			Client availableSlave = null;
			for (Iterator iter = slaves.iterator(); iter.hasNext();) {
				Client slave = (Client) iter.next();
				// Only an idle, active slave that is not already alive for this job qualifies. If
				// none qualifies, dispatching stops.
				if (!slave.hasSlave()
						&& slave.isActive()
						&& !job.isClientAlive( slave ))
				{
					availableSlave = slave;
					break;
				}
			}

			if (availableSlave == null) {
				return;
			}
			availableSlave.setSlave( job );
		}
	}

	public final int countActiveSlaves() {
		int wantSlavesCount = 0;
		for (Iterator iter = slaves.iterator(); iter.hasNext();) {
			Client client = (Client) iter.next();
			if (client.hasSlave() || client.isSleeping()) {
				wantSlavesCount++;
			}
		}
		return wantSlavesCount;
	}

	public final CoordinatorOptions getOptions() {
		return options;
	}

	public final void run3() {
		Nexus.getInstance().enqueue( new HeartbeatTask( this ) );
	}

	/**
	 * Iterates through all the jobs that have slaves allocatable to it, and
	 * picks the one with the fewest current slaves.
	 */
	private Slave2 selectLeastLoadedJob() {
		// Only configured jobs under the per-job cap are considered. Ties keep the earlier job in
		// the list because the comparison is strict. Returns null when no job qualifies.
		Slave2 best = null;
		for (Iterator iter = jobs.iterator(); iter.hasNext();) {
			Slave2 job = (Slave2) iter.next();

			if (job.isConfigured()
				&& (job.getClientCount() < options.getMaxSlavesPerClient())
				&& (best == null || job.getClientCount() < best.getClientCount()))
			{
				best = job;
			}
		}
		return best;
	}

	/**
	 * A slave with a job moves only if the target would still have fewer slaves afterwards. With 5
	 * on the current job and 3 on the target, 3+1 < 5, so the slave moves. With 4 on the target it
	 * stays. A slave without a job is always moved.
	 */
	public final void rebalance(Client client) {
		Slave2 target = selectLeastLoadedJob();
		Slave2 current = client.getSlave();
		if (target != current) {
			if (current != null && (target == null || target.getClientCount() + 1 >= current.getClientCount())) {
				// The alteration won't help as it just moves the resource
				// allocation problem to this job.
				return;
			}
			client.setSlave( target );
		}
	}

	/**
	 * Accepts a job connection unless its address is blacklisted.
	 */
	final void acceptJob(SocketChannel channel) {
		// The check uses the raw address, not the resolved host name. The new Slave2 is not stored
		// here.
		InetAddress inetAddress = channel.socket().getInetAddress();
		if (ConnectionRegistry.getInstance().hasAddress( inetAddress )) {
			log( "Coordinator", inetAddress + " blacklisted, ignoring" );
			IoUtils.closeQuietly( channel );
			return;
		}
		try {
			channel.configureBlocking( false );
			new Slave2( this, channel );
		} catch (IOException e) {
			e.printStackTrace();
			IoUtils.closeQuietly( channel );
		}
	}

	/**
	 * Accepts a slave connection, replacing any slave already known for the
	 * same host, unless the host is blacklisted.
	 */
	final void acceptSlave(SocketChannel channel) {
		HostName host = HostNameResolver.getInstance().resolve( channel.socket().getInetAddress() );
		// The earlier slave for this host is stopped and removed before the blacklist check. A
		// blacklisted host that reconnects therefore still loses its previous slave.
		Client existingSlave = findSlave( host );
		if (existingSlave != null) {
			existingSlave.close();
			slaves.remove( existingSlave );
		}
		if (ConnectionRegistry.getInstance().hasConnection( host )) {
			log( "Coordinator", host + " blacklisted, ignoring" );
			IoUtils.closeQuietly( channel );
			return;
		}
		try {
			channel.configureBlocking( false );
			slaves.add( new Client( this, channel ) );
		} catch (IOException e) {
			e.printStackTrace();
			IoUtils.closeQuietly( channel );
		}
	}

	/**
	 * Attaches a status connection to the known slave of the same host.
	 */
	final void acceptSlaveStatus(SocketChannel channel) {
		// A status connection is kept only for a host that already has a slave from the slave
		// port.
		HostName host = HostNameResolver.getInstance().resolve( channel.socket().getInetAddress() );
		if (ConnectionRegistry.getInstance().hasConnection( host )) {
			log( "Coordinator", host + " blacklisted, ignoring" );
			IoUtils.closeQuietly( channel );
			return;
		}
		Client slave = findSlave( host );
		if (slave != null) {
			try {
				channel.configureBlocking( false );
				slave.setConnection( new ClientConnection( this, channel ) );
				// The slave now has a status connection, so it may be able to take a job.
				dispatchJobs();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				IoUtils.closeQuietly( channel );
				return;
			}
		}
		log( "Coordinator", host + " status does not match known slave" );
		IoUtils.closeQuietly( channel );
	}
}
