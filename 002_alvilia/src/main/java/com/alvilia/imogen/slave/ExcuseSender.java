/*
 * Sends one excuse string to a server on its own thread: run connects a socket channel to port
 * 8111 at the given address, writes an int and then the string through a ChannelWriter, flushes,
 * and closes both whatever happens.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.builder.net.ChannelWriter;
import com.alvilia.imogen.io.IoUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class ExcuseSender extends Thread {

	private String excuse;
	private InetAddress address;

	public ExcuseSender(InetAddress server, String excuse) {
		this.address = server;
		this.excuse = excuse;
		this.setName("Excuse Sender");
	}

	@Override
	public final void run() {
		SocketChannel channel = null;
		ChannelWriter writer = null;
		try {
			channel = SocketChannel.open();
			channel.socket().setSoTimeout(500);
			channel.connect(new InetSocketAddress(this.address, 8111));
			if (!channel.isConnected()) { return; }
			writer = new ChannelWriter(channel);
			writer.writeInt(2);
			writer.writeString(this.excuse);
			writer.flush();
		} catch (IOException e) {
		} finally {
			// The writer closes before the channel it wraps; either may still be null if opening
			// or connecting threw.
			IoUtils.closeQuietly(writer);
			IoUtils.closeQuietly(channel);
		}
	}
}
