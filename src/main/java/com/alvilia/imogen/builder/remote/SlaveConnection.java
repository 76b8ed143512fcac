/*
 * Wraps a socket channel accepted from a remote host in a channel state machine with a 1024 size
 * argument, resolves the peer address to a host name and starts in ReadingModeState.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.util.BuildFileSet;

import java.nio.channels.SocketChannel;

/*
 * A connection accepted from a remote host.
 */
public final class SlaveConnection extends ChannelStateMachine
{

	SlaveListener listener;
	HostName host;
	/**
	 * Static and shared by all connections, so ExcuseReader warns about each host only once while
	 * the class is loaded.
	 */
	static BuildFileSet warnedHosts = new BuildFileSet(HostName.class);

	SlaveConnection(SlaveListener listener, SocketChannel channel)
	{
		super(channel, 1024);
		this.listener = listener;
		host = HostNameResolver.getInstance().resolve(channel.socket().getInetAddress());
		start(new ReadingModeState(this));
	}

	@Override
	public final String describe()
	{
		return (new StringBuilder()).append("Connection from ").append(host).toString();
	}
}
