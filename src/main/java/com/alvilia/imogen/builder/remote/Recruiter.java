/*
 * Finds build workers for the pool. The constructor starts a WorkerReceiver to accept slaves, then
 * reads the local slave service's status to settle the team, coordinator list and paused state,
 * and throws IOException when recruiting can't work. pingCoordinators, called repeatedly, connects
 * to coordinators and sends the pings built for each team from the tool sets given to setTools, by
 * multicast and over each coordinator connection. Log text goes to the message queue and changes
 * reach Observable observers through addMessage and notifyChanged. The connections map is shared
 * by pinging and disconnectAll and is locked while it is filled or cleared.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.Environment;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.ServiceClient;
import com.alvilia.imogen.VersionUtil;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.socket.Multicast;
import com.alvilia.imogen.discovery.FlaggedMessage;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.util.MessageQueue;
import com.alvilia.util.ObservableList;
import com.alvilia.util.SingletonCollection;
import com.alvilia.util.SortedArrayMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;

public final class Recruiter extends Observable
{
	public Recruiter(WorkerPool pool, WorkerSettings settings) throws IOException
	{
		this.connections = new HashMap();
		this.failedConnectTimes = new HashMap();
		this.settings = settings;
		this.workerPool = pool;
		this.tools = new ObservableList(new ArrayList());
		this.messages = new MessageQueue();
		this.config = pool.getConfig();
		// The receiver starts accepting as soon as it exists, which is why the early failure paths
		// below close its server before throwing.
		this.receiver = new WorkerReceiver(this);
		// An empty set gives empty teams and toolSets maps, so getState and pingCoordinators work
		// before the first real setTools; the team is not needed yet because no environment is
		// iterated.
		this.setTools(new TreeSet());
		this.team = settings.getTeam();
		if (settings.getCoordinatorList().isEmpty() && !settings.isUseP2P())
		{
			this.receiver.closeServer();
			throw new IOException("Peer-to-peer disabled, but no coordinators set");
		}
		try
		{
			// A null status is turned into an IOException so that it takes the same path as a
			// failed fetch.
			StringMap status = ServiceClient.fetchStatus();
			try
			{
				if (status == null)
				{
					throw new IOException("Local slave not found");
				}
				this.coordinator = (String) status.get("coordinator");
				// Either key being present counts as paused, whatever its value.
				this.paused = (status.get("paused") != null || status.get("disabled") != null);
				String version = (String) status.get("version");
				// The slave must be no older than the minimum version named in the message.
				if (!VersionUtil.isVersionAtMost("2.2.5b", version))
				{
					throw new IOException("Local slave is incorrect version (" + version + ", require " + "2.2.5b" + " or newer)");
				}
				// Only when the settings give no team: the slave's first team is used, so
				// "red,blue" becomes "red" and a single name is kept whole.
				if (this.team == null)
				{
					String teams = (String) status.get("team");
					int comma = teams.indexOf(',');
					if (comma >= 0)
					{
						teams = teams.substring(0, comma);
					}
					this.team = teams;
				}
			}
			finally
			{
				// The finally block runs even after a failed fetch, so coordinators is always set:
				// the configured list wins, then the slave's coordinator alone, then an empty
				// list.
				this.coordinators = this.settings.getCoordinatorList();
				if (this.coordinators.isEmpty())
				{
					if (this.coordinator != null)
					{
						this.coordinators = new SingletonCollection(this.coordinator);
					}
					else
					{
						this.coordinators = Collections.emptyList();
					}
				}
			}
		}
		catch (IOException e)
		{
			// Without configured coordinators a missing local slave is fatal. With them,
			// recruiting goes on and an unset team becomes the empty string.
			if (settings.getCoordinatorList().isEmpty())
			{
				this.receiver.closeServer();
				throw e;
			}
			if (this.team == null)
			{
				this.team = "";
				Logger2.getInstance().warn("Local slave not found, using coordinator(s)");
			}
		}
		// A slave may list several teams, but the builder may name only one.
		if (this.team.contains(","))
		{
			throw new IOException("The team name passed to the builder should not contain a comma. Only slaves may specify multiple teams");
		}
		// paused is only read from a fetched status; after the fallback to coordinators it stays
		// false.
		if (this.paused)
		{
			throw new IOException("Slave is paused");
		}
	}

	/**
	 * Returns a non-blocking connection to one coordinator, or null on failure or within 10000 ms
	 * of that name's last failure; a failure at t=0 makes every call until t=10000 return null
	 * without trying. The connect is blocking on port 8115 with a 1000 ms timeout, and the channel
	 * is switched to non-blocking before it is wrapped with the receiver's port.
	 */
	private CoordinatorConnection connectToCoordinator(String coordinator)
	{
		Long lastAttempt = (Long) this.failedConnectTimes.get(coordinator);
		if (lastAttempt != null && System.currentTimeMillis() - lastAttempt < 10000L)
		{
			return null;
		}
		SocketChannel socketChannel = null;
		try
		{
			InetAddress address = InetAddress.getByName(coordinator);
			socketChannel = SocketChannel.open();
			Socket socket = socketChannel.socket();
			socket.connect(new InetSocketAddress(address, 8115), 1000);
			socketChannel.configureBlocking(false);
			if (socketChannel.isConnected())
			{
				return new CoordinatorConnection(socketChannel, this.receiver.getPort());
			}
			Logger2.getInstance().warn("Could not connect to coordinator '" + coordinator + "'");
		}
		catch (IOException ex)
		{
			Logger2.getInstance().warn("Could not connect to coordinator '" + coordinator + "': " + ex);
		}
		// Every failure path ends here: the channel is closed and the failure time is stored for
		// the back-off above.
		IoUtils.closeQuietly(socketChannel);
		this.failedConnectTimes.put(coordinator, System.currentTimeMillis());
		return null;
	}

	public final String getTeam()
	{
		return this.team;
	}

	final TeamToolSets getOrCreateTeam(String name)
	{
		// A null or empty name maps to this recruiter's own team. Teams are made lazily and last
		// until setTools replaces the map.
		if (name == null || name.length() == 0)
		{
			name = this.team;
		}
		TeamToolSets team = (TeamToolSets) this.teams.lookup(name);
		if (team == null)
		{
			team = new TeamToolSets(name);
			this.teams.insertEntry(name, team);
		}
		return team;
	}

	final void addMessage(String text)
	{
		// Console echo happens only when enabled; the queue and observers always get the text.
		if (this.settings.isEnabled())
		{
			System.out.println("[WorkerFinder] " + text);
		}
		this.messages.add(text);
		this.notifyChanged();
	}

	private void notifyChanged()
	{
		// Observable.notifyObservers does nothing unless setChanged was called first.
		this.setChanged();
		this.notifyObservers();
	}

	public final void pingCoordinators()
	{
		long time = System.currentTimeMillis();
		// At most one ping round runs per 5000 ms. lastPingTime moves on even when there is
		// nothing to recruit, so the "not recruiting" message also appears at most that often.
		if (time - this.lastPingTime > 5000L)
		{
			this.lastPingTime = time;
			if (this.toolSets.isEmpty())
			{
				this.addMessage("Not recruiting, no need to ping");
			}
			else
			{
				// A coordinator with no live connection gets a new attempt, including one set to
				// null after a failed send. The lock keeps disconnectAll from clearing the map
				// during this loop.
				synchronized (this.connections)
				{
					Iterator i = this.coordinators.iterator();
					while (i.hasNext())
					{
						String coordinator = (String) i.next();
						if (this.connections.get(coordinator) == null)
						{
							CoordinatorConnection conn = this.connectToCoordinator(coordinator);
							if (conn != null)
							{
								this.connections.put(coordinator, conn);
								this.notifyChanged();
							}
						}
					}
				}
				StringMap commonParams = new StringMap();
				commonParams.putBoolean("excuses", this.settings.getFlag());
				commonParams.put("workspace", this.config.getDirPath());
				commonParams.put("port", "" + this.receiver.getPort());
				Iterator i = this.teams.values().iterator();
				while (i.hasNext())
				{
					TeamToolSets team = (TeamToolSets) i.next();
					// Each team gets the space left after the common parameters, 32728 minus their
					// serialized length, and returns a list of parameter maps, each sent as its
					// own message.
					java.util.List params = team.buildPings(commonParams, 32728 - commonParams.serializedLength());
					Iterator j = params.iterator();
					while (j.hasNext())
					{
						StringMap param = (StringMap) j.next();
						FlaggedMessage message = new FlaggedMessage(1364416514, param.serialize('|'));
						// Multicast needs P2P on and tools present; the coordinator sends below do
						// not depend on P2P.
						if (this.settings.isUseP2P() && this.hasToolSets())
						{
							Multicast.sendToBroadcast(message);
						}
						if (!this.connections.isEmpty())
						{
							Iterator k = this.connections.entrySet().iterator();
							while (k.hasNext())
							{
								Map.Entry entry = (Map.Entry) k.next();
								if (entry.getValue() != null)
								{
									try
									{
										((CoordinatorConnection) entry.getValue()).send(message);
									}
									catch (IOException ex)
									{
										this.addMessage("Connection to coordinator lost: " + ex);
										// Keeping the key with a null value marks the coordinator
										// as lost: isConnected reports false, and the next ping
										// round reconnects it.
										entry.setValue(null);
										this.notifyChanged();
									}
								}
							}
						}
						this.addMessage("Ping: " + param);
					}
				}
			}
		}
	}

	final boolean hasToolSets()
	{
		return !this.toolSets.isEmpty();
	}

	public final void stopReceiver()
	{
		this.receiver.closeServer();
	}

	public final void close()
	{
		this.addMessage("Closing");
		this.disconnectAll();
		this.receiver.closeServer();
		// After closing, a message of the ping type is broadcast with no payload.
		Multicast.sendToBroadcast(new FlaggedMessage(1364416514));
	}

	/**
	 * Replaces the tool list and rebuilds teams and toolSets from scratch. Names are compared in
	 * lower case, so "GCC" after "gcc" is skipped with a warning; only the first environment of a
	 * name joins a team, and the iteration order of envs decides which one that is.
	 */
	public synchronized final void setTools(Set envs)
	{
		this.tools.clear();
		this.tools.addAll(envs);
		this.teams = new SortedArrayMap();
		this.toolSets = new SortedArrayMap();
		Iterator i = envs.iterator();
		while (i.hasNext())
		{
			Environment env = (Environment) i.next();
			String name = env.getName().toLowerCase();
			if (!this.toolSets.containsKey(name))
			{
				this.toolSets.insertEntry(name, env);
				String teamName = env.getTeam();
				TeamToolSets team = this.getOrCreateTeam(teamName);
				team.tools.add(env);
			}
			else
			{
				Logger2.getInstance().warn("More than one tool set with the name " + env.getName() + "!");
			}
		}
		// With no tools there is nothing to recruit for, so the coordinator connections are
		// dropped; pingCoordinators reconnects once tools are set again.
		if (envs.isEmpty())
		{
			this.disconnectAll();
		}
		this.notifyChanged();
	}

	private void disconnectAll()
	{
		if (!this.connections.isEmpty())
		{
			Iterator i = this.connections.values().iterator();
			while (i.hasNext())
			{
				CoordinatorConnection connection = (CoordinatorConnection) i.next();
				// A null value is a connection already marked lost after a failed send.
				if (connection != null)
				{
					connection.close();
				}
			}
			// Only the clearing is locked; the connections are closed outside the lock.
			synchronized (this.connections)
			{
				this.connections.clear();
			}
		}
	}

	public final void setWorkerLimit(long limit)
	{
		this.workerLimit = limit;
	}

	public synchronized final ObservableList getTools()
	{
		return this.tools;
	}

	public final RecruitState getState()
	{
		if (this.workerPool == null)
		{
			return RecruitState.Finished;
		}
		int limit = this.settings.getLimit();
		// -1 means no limit; a limit of 4 with 4 active workers gives Full.
		if (limit != -1 && this.workerPool.getFactory().countActive() >= limit)
		{
			return RecruitState.Full;
		}
		return this.toolSets.isEmpty() ? RecruitState.Waiting : RecruitState.Recruiting;
	}

	public final MessageQueue getMessages()
	{
		return this.messages;
	}

	public final WorkerSettings getSettings()
	{
		return this.settings;
	}

	public final WorkerPool getWorkerPool()
	{
		return this.workerPool;
	}

	public final long getWorkerLimit()
	{
		return this.workerLimit;
	}

	public final boolean isConnected(String coordinator)
	{
		// Returns false both for a coordinator that was never connected and for one marked lost.
		return this.connections.get(coordinator) != null;
	}

	public final List getCoordinators()
	{
		return this.coordinators;
	}

	public final int getPort()
	{
		return this.receiver.getPort();
	}

	public final HostRegistry getHostRegistry()
	{
		return this.workerPool.getFactory();
	}
	private WorkerSettings settings;
	private ObservableList tools;
	private SortedArrayMap teams;
	private SortedArrayMap toolSets;
	private volatile WorkerPool workerPool;
	private Workspace config;
	/**
	 * Starts at 0, so the first call always pings.
	 */
	private long lastPingTime;
	private String team;
	private String coordinator;
	private MessageQueue messages;
	private SlaveListener receiver;
	/**
	 * Maps a coordinator name to its CoordinatorConnection, or to null after a failed send.
	 */
	private Map connections;
	/**
	 * Maps a coordinator name to the System.currentTimeMillis() of its last failed connect.
	 */
	private Map failedConnectTimes;
	private long workerLimit;
	private List coordinators;
	private boolean paused;
}
