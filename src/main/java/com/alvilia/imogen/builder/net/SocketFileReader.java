/*
 * Reads typed values and whole files from a socket channel into a caller-supplied ByteBuffer. Each
 * value read fills the buffer with exactly the bytes needed and flips it for the get, so the
 * buffer must hold the largest single read, up to 131072 bytes for readBytes. receiveFileMode
 * reads a file header, writes the payload straight from the socket into a file channel, optionally
 * decompressing through a temporary ".z" file, and then checks a closing int marker. Received
 * bytes are added to TransferCounters.bytesReceived.
 */
package com.alvilia.imogen.builder.net;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.builder.socket.CompressionMode;
import com.alvilia.imogen.builder.socket.InputChannel;
import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

public final class SocketFileReader implements InputChannel
{
    private final SocketChannel socket;
    private ByteBuffer buffer;

    // We can do multiple channel resizes in parallel, but they share one oneByteBuffer, so we have
    // a lock for *that*.
    private static final Object sizeLock = new Object();
    private static final ByteBuffer oneByteBuffer = ByteBuffer.allocateDirect(1);

    // Decompression locks, picked by thread id parity.
    private static final Object[] locks = new Object[] { new Object(), new Object() };

    public SocketFileReader(final SocketChannel chan, final ByteBuffer buffer)
    {
        this.socket = chan;
        this.buffer =  buffer;
    }

    /**
     * Copies exactly size bytes into the file from offset 0, at most 262144 per transferFrom call;
     * end of stream, or a zero-byte transfer on a blocking socket, raises EOFException.
     */
    private void copyFromSocket(final FileChannel fileChannel, long size) throws IOException
    {
        long offset = 0;
        while (size > 0)
        {
            long chunk = Math.min(size, 262144L);
            final long nread = fileChannel.transferFrom(socket, offset, chunk);
            if (nread < 0 || (nread == 0 && socket.isBlocking()))
            {
                throw new EOFException();
            }
            // Move on if we got anything.
            if (nread != 0)
            {
                offset += nread;
                size -= nread;
                TransferCounters.bytesReceived.addAndGet(nread);
            }
        }
    }

    public final void close()
    {
        try
        {
            socket.close();
        }
        catch (final IOException ex)
        {
            // don't care
        }
    }

    /**
     * Only a byte equal to 1 reads as true.
     */
    public final boolean readBoolean()
    {
        readFully(1);
        return buffer.get() == 1;
    }

    /**
     * Reads in chunks of at most 131072 bytes so each fits the buffer; for example, 300000 bytes
     * arrive as 131072, 131072 and 37856.
     */
    public final void readBytes(final byte[] dest)
    {
        int len = dest.length;
        int offs = 0;
        while (len > 0)
        {
            final int tryLen = Math.min(len, 131072);
            readFully(tryLen);
            this.buffer.get(dest, offs, tryLen);
            len -= tryLen;
            offs += tryLen;
        }
    }

    public final int readInt()
    {
        readFully(4);
        return buffer.getInt();
    }

    /**
     * Lombok's SneakyThrows lets EOFException and socket IOExceptions escape without a throws
     * clause.
     */
    @SneakyThrows
    private final void readFully(final int len)
    {
        // Limiting to len makes socket.read stop at the requested size even when the buffer is
        // larger.
        buffer.clear().limit(len);
        int toRead = len;
        while (toRead > 0)
        {
            final int nread = socket.read(buffer);
            if (nread < 0)
            {
                throw new EOFException();
            }
            toRead -= nread;
        }
        TransferCounters.bytesReceived.addAndGet(len);
        buffer.flip();
    }

    public final long readLong()
    {
        readFully(8);
        return buffer.getLong();
    }

    /**
     * Reads an int length, then that many bytes decoded with the platform default charset; -1
     * gives null, and lengths above 131072 or below -1 fail with IOException.
     */
    @SneakyThrows
    public final String readString()
    {
        final int len = readInt();
        if (len > 131072 || len < -1)
        {
            throw new IOException("Bad string length");
        }
        if (len == -1)
        {
            return null;
        }
        else
        {
            final byte[] bytes = new byte[len];
            readBytes(bytes);
            return new String(bytes);
        }
    }

    public final long receiveFile(final File to)
    {
        return receiveFileMode(to, CompressionMode.DECOMPRESS);
    }

    /**
     * Wire order: a long size and a boolean compression flag; if size is positive, either a long
     * compressed size and that many bytes when decompressing, or, with the flag set, a long size
     * that replaces the first and that many bytes, or just the bytes; then an int marker. Returns
     * the first size read.
     */
    @SneakyThrows
    public final long receiveFileMode(final File to, final CompressionMode mode)
    {
        // Make sure target folders exist before we try and write to them.
        PathUtils.createDirectories(to.getAbsolutePath().substring(0, to.getAbsolutePath().lastIndexOf(File.separator)));
        long size = readLong();
        final long originalSize = size;
        final boolean inZStream = readBoolean();
        if (size > 0)
        {
            if (inZStream && mode == CompressionMode.DECOMPRESS)
            {
                final long compressedSize = readLong();
                // The compressed payload lands beside the target with ".z" appended, e.g.
                // "out/a.bin.z".
                final File zipDest = new File(to.getAbsolutePath() + ".z");
                try
                {
                    final FileOutputStream fos = new FileOutputStream(zipDest);
                    final FileChannel chan = fos.getChannel();
                    try
                    {
                        resizeChannel(chan, compressedSize);
                        copyFromSocket(chan, compressedSize);
                    }
                    finally
                    {
                        if (chan != null)
                        {
                            try
                            {
                                chan.close();
                            }
                            catch (final IOException ex)
                            {
                                // don't care
                            }
                        }
                        try
                        {
                            fos.close();
                        }
                        catch (final IOException ex)
                        {
                            // don't care
                        }
                    }

                    // With two locks, at most two decompressions from this class run at once.
                    synchronized (locks[(int) (Thread.currentThread().getId() & 1)])
                    {
                        Decompressor.decompress(zipDest, to);
                    }
                }
                // Always remove the compressed temp file.
                finally
                {
                    // If deletion fails, the file is queued for deletion at JVM exit.
                    if (!zipDest.delete())
                    {
                        zipDest.deleteOnExit();
                    }
                }
            }
            else
            {
                if (inZStream)
                {
                    size = readLong();
                }
                final FileOutputStream fos = new FileOutputStream(to);
                final FileChannel chan = fos.getChannel();
                try
                {
                    resizeChannel(chan, size);
                    copyFromSocket(chan, size);
                }
                finally
                {
                    fos.close();
                }
            }
        }
        else
        {
            // make a zero-length file
            final RandomAccessFile raf = new RandomAccessFile(to, "rws");
            // A size of 0 or below carries no payload; the target is created or cut to zero
            // length.
            raf.setLength(0);
            raf.close();
        }

        // Read after every payload branch; any other value fails the receive with IOException.
        final int eof = readInt();
        if (eof != 181337837)
        {
            throw new IOException(to + " Bad EOF marker: " + Integer.toHexString(eof));
        }
        if (!to.exists())
        {
            throw new IOException("We thought we got '" + to + "' but didn't");
        }
        return originalSize;
    }

    /**
     * Extends the file by writing one byte at size - 1, or truncates it to size, then rewinds to
     * 0; e.g. size 10 on an empty file writes at position 9, making it 10 bytes long.
     */
    @SneakyThrows
    private static void resizeChannel(final FileChannel fc, final long size)
    {
        synchronized (sizeLock)
        {
            if (size > fc.size())
            {
                // Resets the shared buffer's position so each write sends its one byte.
                oneByteBuffer.clear();
                fc.position(size - 1);
                fc.write(oneByteBuffer);
            }
            else
            {
                fc.truncate(size);
            }
            fc.position(0);
        }
    }
}
