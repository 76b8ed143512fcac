/*
 * Client side of a binary request protocol with a build server. The constructor connects a socket
 * channel to the given host on a fixed port and sends a one-time handshake string with user and
 * platform details. Each later request writes an integer opcode (100 status query, 200 fetch, 300
 * upload), the encoded file path and its size. It then either blocks for a boolean reply from the
 * shared input reader or streams a file. The request methods are synchronized, so one thread's
 * command and reply are not interleaved with another thread's.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.socket.CompressionMode;
import com.alvilia.imogen.builder.socket.InputSocket;
import com.alvilia.imogen.builder.socket.SocketFileWriter;
import com.alvilia.imogen.error.FileAccessException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Imogen client connection to the server.
 */
public final class ImogenConnection {
    private static final int PORT = 8114;

    SocketFileWriter writer;
    InputSocket transfer;

    /** The buffer we use to output file */
    private final ByteBuffer buffer = IoUtils.allocateBuffer(65536, true);

    SocketChannel channel;
    private InetSocketAddress address;
    /**
     * Creation time of this connection, rounded down to whole seconds; fetchIfNewer stamps it on
     * fetched files, so every file fetched here gets the same modification time.
     */
    private long lastTimestamp;

    public static ImogenConnection open(String hostname) throws IOException
    {
        return new ImogenConnection(hostname);
    }

    private ImogenConnection(String hostname) throws IOException
    {
        this(hostname, false);
    }

    private ImogenConnection(String hostname, boolean withDependencies) throws IOException
    {
        this(hostname, null, 0);
    }

    private ImogenConnection(String hostname, String dependencyRegExp, int dependencyDepth) throws IOException
    {
        super();

        // Timestamp truncated to whole seconds
        lastTimestamp = System.currentTimeMillis();
        // For example 1234567 ms becomes 1234000 ms.
        lastTimestamp -= lastTimestamp % 1000;

        address = new InetSocketAddress(hostname, PORT);

        channel = SocketChannel.open();
        try
        {
            Socket socket = channel.socket();
            // Weights latency highest, then bandwidth, then connection time; the platform may
            // treat these only as hints.
            socket.setPerformancePreferences(1, 3, 2);
            socket.setKeepAlive(true);
            socket.setReuseAddress(true);
            socket.setReceiveBufferSize(174760);
            socket.setSendBufferSize(174760);
            // A timeout of zero means reads block with no time limit.
            socket.setSoTimeout(0);
            socket.connect(address);
            socket.setSoTimeout(0);
            // The writer and the reader share one channel, and the reader fills the 65536-byte
            // buffer declared above.
            writer = new SocketFileWriter(socket.getChannel());
            transfer = new InputSocket(socket.getChannel(), 0L, buffer);
            StringMap userInfo = new StringMap();
            userInfo.put("user", System.getProperty("user.name"));
            userInfo.put("os", System.getProperty("os.name"));
            userInfo.put("java", System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
            userInfo.put("version", BuildInfo.VERSION);
            userInfo.put("protocol", "2");
            // The handshake must go out before any opcode: the "%%%" marker followed by the info
            // map serialized with '|' as separator.
            writer.writeString("%%%" + userInfo.serialize('|'));
            writer.flush();
        }
        catch (IOException | RuntimeException e)
        {
            // Closing here stops a failed connect or handshake from leaving an open channel
            // behind, since the constructor then throws and no instance is returned.
            IoUtils.closeQuietly(channel);
            throw e;
        }
    }

    public final void close()
    {
        if (writer != null)
        {
            try
            {
                // -1 takes the place of an opcode to end the session; errors are swallowed because
                // the connection is being torn down anyway.
                writer.writeInt(-1);
                writer.flush();
                writer.close();
            }
            catch (Exception e)
            {
            }

            // With writer null, a repeated close skips the end-of-session message.
            writer = null;
        }

        IoUtils.closeQuietly(transfer);
        transfer = null;
        IoUtils.closeQuietly(channel);
        channel = null;
    }

    public final synchronized boolean queryStatus(BuildFile file, Long fileSize) throws IOException
    {
        // Status query: after the path and size are flushed, the call blocks until the server's
        // boolean answer arrives, and the statistics record it.
        writer.writeInt(100);
        writer.writeString(FileUtil.encodeName(file.getFullPath()));
        writer.writeLong(fileSize.longValue());
        writer.flush();

        boolean res = transfer.readBoolean();

        BuildStatistics.instance.recordResult(res);
        return res;
    }

    public final synchronized boolean fetchIfNewer(BuildFile file, Long fileSize)
            throws FileAccessException
    {
        // On success the cached file state is invalidated and the modification time is set to the
        // connection timestamp, not the current time.
        if (decompressTo(file, fileSize, file.getFile()))
        {
            file.invalidate();
            file.setLastModified(Long.valueOf(lastTimestamp));
            return true;
        }
        return false;
    }

    public final synchronized boolean decompressTo(BuildFile file, Long fileSize, File targetFile)
            throws FileAccessException
    {
        return decompressRemote(FileUtil.encodeName(file.getFullPath()), fileSize, targetFile, CompressionMode.DECOMPRESS);
    }

    public final synchronized boolean decompressRemote(String remotePath, Long fileSize, File target,
                                                       CompressionMode compressionMode) throws FileAccessException
    {
        // Fetch request: a false answer means nothing follows and false is returned; a true answer
        // is followed by the file contents, which are written to target with the given mode.
        writer.writeInt(200);
        writer.writeString(remotePath);
        writer.writeLong(fileSize.longValue());
        writer.flush();

        if (transfer != null && transfer.readBoolean())
        {
            try
            {
                transfer.receiveFile(target, compressionMode);
            }
            catch (Exception fae)
            {
                // receiveFile throws its I/O errors undeclared; only a locked file is reported here.
                if (fae instanceof FileAccessException)
                    Logger2.getInstance().warn("Decompression failed:\n" + fae.getMessage() + "\nFile locked?");
                throw fae;
            }
            // A successful fetch counts as a skipped build in the statistics.
            BuildStatistics.instance.recordSkipped();
            return true;
        }

        return false;
    }

    public final void uploadUncompressed(BuildFile file, Long fileSize) throws IOException
    {
        uploadFile(FileUtil.encodeName(file.getFullPath()), fileSize, file.getFile(), CompressionMode.DONT_COMPRESS);
    }

    public final synchronized void uploadFile(String path, Long fileSize, File file,
                                              CompressionMode compressionMode)
    {
        // Upload: the header is followed directly by the file body in the chosen compression mode,
        // and no reply is read.
        writer.writeInt(300);
        writer.writeString(path);
        writer.writeLong(fileSize.longValue());
        writer.sendFile(file, compressionMode);
        writer.flush();
        BuildStatistics.instance.recordStarted();
    }

    @Override
    public final String toString()
    {
        StringBuilder builder = new StringBuilder(32);
        // Shows the remote peer address; this needs channel to be non-null, so it cannot be used
        // after close.
        builder.append(channel.socket().getRemoteSocketAddress());
        return builder.toString();
    }

    public final InetSocketAddress getAddress()
    {
        return address;
    }
}
