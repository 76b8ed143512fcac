/*
 * Asks a service on the local address, port 8113, for its status. It sends the text "Get Status"
 * as one UTF string, reads one UTF string back and parses it into Settings.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.system.NetworkUtils;
import com.alvilia.imogen.utils.Settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
* Client that requests a status over a socket.
*/
public final class StatusClient {
	private static String request(final String text) throws IOException {
		Socket socket = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		
		try {
			socket = new Socket(NetworkUtils.getLocalAddress(), 8113);
			if (!socket.isConnected()) {
				throw new IOException("Could not connect to "
					+ NetworkUtils.getLocalAddress().getHostAddress()
					+ ":"
					+ 8113);
			}
			out = new DataOutputStream(socket.getOutputStream());
			// writeUTF sends a two-byte length followed by modified UTF-8 bytes, so the server
			// must read it with readUTF and send its reply in the same framing.
			out.writeUTF(text);
			out.flush();
			in = new DataInputStream(socket.getInputStream());
			return in.readUTF();
		} finally {
			// The streams and the socket are closed quietly whether the exchange succeeds or
			// throws; any IOException still reaches the caller.
			StreamUtils.closeQuietly(in);
			StreamUtils.closeQuietly(out);
			StreamUtils.closeQuietly(socket);
		}
	}
	
	/**
	* Request the status and parse the reply.
	*/
	public static Settings fetchStatus() throws IOException {
		final String response = request("Get Status");
		
		return Settings.parse(response);
	}
}
