package com.alvilia.imogen.io.nexus;

import java.nio.channels.SocketChannel;

/**
 * A listener that accepts connections to a ServerSocket in conjunction with a
 * Nexus. Once the acceptor is registered, the Nexus will call the accept()
 * method on each connection.
 */
public interface ChannelAcceptor
{
	/**
	 * Accepts a new SocketChannel on behalf of the registered
	 * ServerSocketChannel.
	 * 
	 * @param channel The newly accepted SocketChannel.
	 */
	void accept(SocketChannel channel);
}
