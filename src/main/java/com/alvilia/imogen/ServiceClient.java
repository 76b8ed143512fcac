/*
 * Sends a request string to a local service over TCP port 8113 and reads back one reply.
 * sendRequest writes the request with writeUTF, flushes, reads a single readUTF reply, and closes
 * the streams and the socket whether or not the exchange fails. fetchStatus builds a StringMap
 * from the reply to a status request. getServiceProcessId asks a native library for the service's
 * process id, and only does so on Win32.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.utils.SystemInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A client for the Imogen service.
 */
public final class ServiceClient {

    private static String sendRequest(String request) throws IOException {
        Socket socket = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        try {
            socket = new Socket(Network.getLocalAddress(), 8113);
            if (!socket.isConnected()) {
                throw new IOException("Could not connect to " + Network.getLocalAddress().getHostAddress() //$NON-NLS-1$
                                      + ":" + 8113); //$NON-NLS-1$
            }
            out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(request);
            // Flush before reading so the request reaches the service before this thread blocks
            // waiting for its reply.
            out.flush();

            in = new DataInputStream(socket.getInputStream());
            return in.readUTF();
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(socket);
        }
    }

    public static StringMap fetchStatus() {
        try {
            String status = sendRequest("Get Status"); //$NON-NLS-1$
            return StringMap.deserialize(status);
        } catch (IOException exception) {
            // An IOException becomes null here, so callers see a failed status request as a null
            // map rather than an exception.
            return null;
        }
    }

    public static int getServiceProcessId() {
        if (Platform.isWin32()) {
            SystemInfo info = Platform.getNativeLibrary();
            if (info != null) {
                return info.getProcessId("ImogenService.exe"); //$NON-NLS-1$
            }
        }
        // 0 is returned when the platform is not Win32 or no native library is available.
        return 0;
    }

}
