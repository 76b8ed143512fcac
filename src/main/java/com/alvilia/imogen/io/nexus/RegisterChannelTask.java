/*
 * Registers a non-blocking socket channel with the Nexus selector on the Nexus thread; the state
 * machine becomes the key's attachment, which the select loop casts to call onReadable or
 * onWritable.
 */
package com.alvilia.imogen.io.nexus;

import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

final class RegisterChannelTask implements Runnable
{
    private Nexus nexus;
	private final SocketChannel channel;
	private final InterestMode mode;
	private final ChannelStateMachine stateMachine;
	
	
	RegisterChannelTask(Nexus nexus, SocketChannel channel, InterestMode mode, ChannelStateMachine stateMachine) {
		this.nexus = nexus;
		this.channel = channel;
		this.mode = mode;
		this.stateMachine = stateMachine;
	}
	
	
	public final void run() {
		try 	{
			SelectionKey key = this.channel.register(this.nexus.selector, this.mode.getMask(), this.stateMachine);
			// Handing the key to the state machine lets UnregisterTask read it back later through
			// getKey.
			this.stateMachine.register(key);
			this.nexus.attachments.put(key, this.channel);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public final String toString() {
		return "register " + this.channel.socket().getInetAddress().getHostAddress();
	}


}
