/*
 * Registers a non-blocking server channel for accept events; Nexus.registerAcceptor queues it, so
 * registration runs on the thread that drives the selector loop.
 */
package com.alvilia.imogen.io.nexus;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

final class AcceptRegistrationTask implements Runnable
{
    private Nexus nexus;
	private final ServerSocketChannel channel;
	private final ChannelAcceptor acceptor;
	
	
	AcceptRegistrationTask(Nexus nexus, ServerSocketChannel channel, ChannelAcceptor acceptor) {
		this.nexus = nexus;
		this.channel = channel;
		this.acceptor = acceptor;
	}
	
	
	public final void run() {
		try 	{
			// The acceptor is the attachment, which Nexus.run casts to ChannelAcceptor for
			// acceptable keys.
			SelectionKey key = this.channel.register(this.nexus.selector, SelectionKey.OP_ACCEPT, this.acceptor);
			// Mapping the key to its channel keeps a strong reference to both; Nexus.closeKey
			// removes the entry.
			this.nexus.attachments.put(key, this.channel);
		}
		catch (IOException ex){
			ex.printStackTrace();
		}
	}
	
	public final String toString() {
		// Printed by the Nexus loop when this task throws.
		return "accept " + this.channel.socket().getInetAddress().getHostAddress();
	}
}
