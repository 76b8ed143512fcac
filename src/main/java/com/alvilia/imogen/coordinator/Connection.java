/*
 * Base for coordinator connections: a channel state machine that resolves its peer host, derives a
 * display name from its class and timestamps the connection. Log lines go through the coordinator,
 * tagged with that name and the peer's short name.
 */
package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.State;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;

import java.nio.channels.SocketChannel;

public class Connection extends ChannelStateMachine {

	protected final HostName peer;
	protected final Coordinator coordinator;
	private final String name;
	private long connectedAt;

	protected Connection(Coordinator parent, SocketChannel connection, int messageSize) {
		super( connection, messageSize );
		peer = HostNameResolver.getInstance().resolve( connection.socket().getInetAddress() );
		this.coordinator = parent;
		// Strips the 11-character prefix "Coordinated", so a class named CoordinatedFoo is shown
		// as Foo.
		if (getClass().getSimpleName().startsWith( "Coordinated" )) {
			name = getClass().getSimpleName().substring( 11 );
		} else {
			name = getClass().getSimpleName();
		}
		// getUptime measures from this moment.
		connectedAt = System.currentTimeMillis();
		// log() goes through toString(), so name and peer must already be set when it is called.
		log( "Connected" );
	}

	@Override
	public final void onStateChanged(State state) {
		super.onStateChanged( state );
	}

	final void log(String message) {
		coordinator.log( toString(), message );
	}

	public final HostName getPeer() {
		return peer;
	}

	public String describe() {
		return peer.getShortName();
	}
	
	public String toString() {
		return name + ":" + peer.getShortName();
	}

	public final long getUptime() {
		return System.currentTimeMillis() - connectedAt;
	}
}
