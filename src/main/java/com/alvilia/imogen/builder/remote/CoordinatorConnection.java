/*
 * Opens a writer on the given socket channel and sends a single greeting, a string map joined with
 * '|' holding version, platform name, local host name and port. Each later flagged message is
 * written encoded and flushed at once, and closing sends one last flagged message before closing
 * the writer.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.builder.socket.SocketFileWriter;
import com.alvilia.imogen.discovery.FlaggedMessage;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringMap;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public final class CoordinatorConnection
{
	protected CoordinatorConnection(SocketChannel targetChannel, int slavePort) throws IOException
	{
		this.connection = null;
		this.connection = new SocketFileWriter(targetChannel);
		StringMap message = new StringMap();
		message.put("version", BuildInfo.VERSION);
		message.put("os", Platform.getPlatformName());
		String hostName = Network.resolveHostName(Network.getLocalAddress());
		// The host-name entry is left out when resolution returns null, so a reader must not
		// expect it.
		if (hostName != null)
		{
			message.put("mac", hostName);
		}
		message.putInt("port", slavePort);
		this.connection.writeString(message.serialize('|'));
		this.connection.flush();
	}

	final void send(FlaggedMessage message) throws IOException
	{
		this.connection.writeString(message.encode());
		this.connection.flush();
	}

	public final void close()
	{
		// Errors while writing the closing message are ignored, so the writer is still closed in
		// the finally block.
		try
		{
			this.connection.writeString(new FlaggedMessage(1364416515).encode());
			this.connection.flush();
		}
		catch (Exception ioe)
		{
		}
		finally
		{
			this.connection.close();
		}
	}
	private SocketFileWriter connection;
}
