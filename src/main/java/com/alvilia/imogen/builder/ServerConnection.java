/*
 * Client connection to a build server on TCP port 8114 over a blocking SocketChannel. The
 * constructor connects, wraps the channel in a ChannelWriter for requests and a SocketFileReader
 * that reads through a 64 KiB direct buffer, and sends a handshake of settings. Each request
 * writes an int opcode, the resource's parent path and a timestamp, then flushes; exists and
 * requestDecompress read a reply on the same stream. Their synchronization keeps one request's
 * writes and reply from interleaving with another's. close sends -1 as an end marker, releases the
 * streams and the channel, and notifies observers.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.ImogenProperties;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.builder.net.ChannelWriter;
import com.alvilia.imogen.builder.transfer.CompressionMode;
import com.alvilia.imogen.builder.net.SocketFileReader;
import com.alvilia.imogen.exceptions.DecompressionException;
import com.alvilia.imogen.icp.protocol.IcpOpcode;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.utils.Settings;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Observable;

public final class ServerConnection extends Observable {
    /**
     * Shared by the reader for every reply on this connection.
     */
    private final ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(65536);
    private SocketFileReader decompressor;
    /**
     * Set once at construction; decompress stamps resources with this time.
     */
    private long lastUsed;
    private ChannelWriter writer;
    private SocketChannel channel;
    private InetSocketAddress address;

    /**
     * Uses a null thread id and timeout 0, which Socket treats as no read timeout.
     */
    public ServerConnection(String name)
            throws IOException {
        this(name, false);
    }

    private ServerConnection(String name, boolean xbox) throws IOException {
        this(name, null, 0);
    }

    public ServerConnection(String name, String threadId, int buildTimeout) throws IOException {
        lastUsed = System.currentTimeMillis();
        address = new InetSocketAddress(name, 8114);
        channel = SocketChannel.open();
        Socket socket = channel.socket();

        try {
            // Ranks latency highest, then bandwidth, then connection time. The buffer sizes are
            // set before connect so they can take part in TCP window negotiation.
            socket.setPerformancePreferences(1, 3, 2);
            socket.setKeepAlive(true);
            socket.setReuseAddress(true);
            socket.setReceiveBufferSize(174760);
            socket.setSendBufferSize(174760);
            socket.setSoTimeout(buildTimeout);
            socket.connect(address);
            socket.setSoTimeout(buildTimeout);
        } catch (IOException e) {
            // Closes the channel before rethrowing, so a failed constructor leaves no open channel
            // behind.
            StreamUtils.closeQuietly(channel);
            throw e;
        }
        writer = new ChannelWriter(socket.getChannel());
        decompressor = new SocketFileReader(socket.getChannel(), receiveBuffer);

        Settings settings = new Settings();
        settings.put("user", System.getProperty("user.name"));
        settings.put("os", System.getProperty("os.name"));
        settings.put("java", System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
        settings.put("version", ImogenProperties.VERSION);
        settings.put("protocol", "2");

        if (threadId != null)
            settings.put("thread-id", threadId);

        // The handshake is the settings joined with '|', prefixed with "%%%"; thread-id is sent
        // only when one was given.
        writer.writeString("%%%" + settings.serialize('|'));
        writer.flush();
    }

    public final void close() {
        if (writer != null) {
            try {
                // -1 tells the server no more requests follow. Write errors are ignored so that
                // close still releases the channel and notifies observers.
                writer.writeInt(-1);
                writer.flush();
                writer.close();
            } catch (IOException e) {
            }
            writer = null;
        }

        StreamUtils.closeQuietly(decompressor);
        decompressor = null;
        StreamUtils.closeQuietly(channel);
        channel = null;

        setChanged();
        notifyObservers();
    }

    public final boolean isConnected() {
        return channel != null;
    }

    /**
     * Sends the exists opcode and reads a single boolean reply. timestamp is unboxed, so it must
     * not be null.
     */
    public final synchronized boolean exists(Resource resource, Long timestamp) {
        writer.writeInt(IcpOpcode.ICP_OP_EXISTS.getValue());
        writer.writeString(resource.getParentPath());
        writer.writeLong(timestamp.longValue());
        writer.flush();

        boolean exists = decompressor.readBoolean();
        BuildStats.stats.recordExists(exists);
        return exists;
    }

    public final synchronized boolean decompress(Resource resource, Long timestamp) {
        // On success the resource's modified time becomes the connection's creation time, not the
        // current time.
        if (decompressFile(resource, timestamp, resource.getFile())) {
            resource.invalidate();
            resource.setLastModifiedTime(Long.valueOf(lastUsed));
            return true;
        } else {
            return false;
        }
    }

    public final synchronized boolean decompressFile(Resource resource, Long timestamp, File targe) {
        return requestDecompress(resource.getParentPath(), timestamp, targe, CompressionMode.DECOMPRESS);
    }

    /**
     * Sends opcode 200. The file is received only when the server answers true; otherwise nothing
     * more is read and false is returned.
     */
    private synchronized boolean requestDecompress(String file, Long timestamp, File target, CompressionMode disallow_compression)
            throws DecompressionException {
        writer.writeInt(200);
        writer.writeString(file);
        writer.writeLong(timestamp.longValue());
        writer.flush();

        if (decompressor != null && decompressor.readBoolean())
            try {
                decompressor.receiveFileMode(target, disallow_compression);
                BuildStats.stats.recordSkipped();
                return true;
            } catch (DecompressionException e) {
                // Logged here and also rethrown to the caller.
                Logger2.getInstance().warn("Decompression failed:\n" + e.getMessage() + "\nFile locked?");
                throw e;
            }
        else {
            return false;
        }
    }

    public final void compress(Resource resource, Long timestamp) {
        CompressionMode compression = CompressionMode.DONT_COMPRESS;
        sendFile(resource.getParentPath(), timestamp, resource.getFile(), compression);
    }

    private synchronized void sendFile(String file, Long timestamp, File source, CompressionMode compression) {
        // Opcode 300 streams the file right after the timestamp; no reply is read.
        writer.writeInt(300);
        writer.writeString(file);
        writer.writeLong(timestamp.longValue());
        writer.writeFile(source, compression);
        writer.flush();
        BuildStats.stats.recordFailure();
    }

    @Override
    public final String toString() {
        StringBuilder d = new StringBuilder(32);
        // Close sets channel to null, so the stored address is shown after close.
        d.append(channel != null ? channel.socket().getRemoteSocketAddress() : address);
        return d.toString();
    }

    public final InetSocketAddress getAddress() {
        return address;
    }
}
