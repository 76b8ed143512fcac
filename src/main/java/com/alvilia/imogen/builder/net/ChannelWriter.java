/*
 * Buffers primitives and strings in a 4096-byte direct buffer and writes them to a socket channel,
 * flushing whenever a value would not fit. Files are streamed straight from their file channel to
 * the socket after the buffered header is flushed. Each file record ends with the check value,
 * including empty ones. Bytes sent through either path are added to TransferCounters.bytesSent.
 */
package com.alvilia.imogen.builder.net;

import com.alvilia.imogen.builder.socket.CompressionMode;
import com.alvilia.imogen.error.BuildException;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

public final class ChannelWriter
{
    /**
     * Trailing marker written after every file payload, and in place of the payload when the file
     * is empty.
     */
    private static final int BUFFER_TRANSMISSION_CHECK = 181337837;

    private final ByteBuffer buffer;
    private final SocketChannel channel;

    public ChannelWriter(SocketChannel channel)
    {
        this.channel = channel;
        buffer = ByteBuffer.allocateDirect(4096);
        if (buffer.capacity() < 4096)
        {
            throw new BuildException("Unable to allocate direct buffer");
        }
    }

    private void ensureCapacity(int bytes)
    {
        // Flushes when the value would overrun the buffer; e.g. position 4094 plus an 8-byte long
        // exceeds 4096, so the buffered bytes go out first. Callers must ask for no more than the
        // capacity, which writeBytes ensures by chunking.
        if (buffer.capacity() < buffer.position() + bytes)
        {
            flush();
        }
    }

    public void close()
    {
        // flush can throw IOException undeclared through @SneakyThrows, hence the catch on
        // Exception: I/O errors are ignored and anything else is rethrown.
        try
        {
            flush();
        }
        catch (Exception ex)
        {
            // Ignore I/O errors here
            if (!(ex instanceof IOException)) throw ex;
        }

        try
        {
            // Close errors are swallowed, so close never reports an I/O failure.
            if (channel.isOpen()) channel.close();
        }
        catch (IOException ex)
        {
            // Ignore errors here
        }
    }

    @SneakyThrows
    public void flush()
    {
        // When the channel is already closed nothing is written, and the clear below discards the
        // buffered bytes.
        if (channel.isOpen())
        {
            // flip switches the buffer from filling to draining, from index 0 up to the last byte
            // put.
            buffer.flip();
            // Counted before the loop; channel.write may send fewer bytes than remain, so the loop
            // repeats until the buffer is drained.
            TransferCounters.bytesSent.addAndGet(buffer.remaining());
            while (buffer.hasRemaining()) channel.write(buffer);
        }
        // clear resets the position to 0 so the next puts start at the front.
        buffer.clear();
    }

    // Transfers a file to the output channel. The file size is transmitted as a 64 bit long together with a
    // compression flag, followed by the data and a trailing 32 bit check value.
    // With automatic compression, files smaller than 64K are sent uncompressed.
    @SneakyThrows
    public void writeFile(File source, CompressionMode compression)
    {
        long size = source.length();

        // Decide on compression
        boolean enableCompression;
        if (compression == CompressionMode.AUTO_COMPRESS)
        {
            // Auto mode compresses only from 64K up: 65,535 bytes go plain, 65,536 take the
            // compression path.
            enableCompression = size >= 64 * 1024;
        }
        else if (compression == CompressionMode.PRE_COMPRESSED)
        {
            enableCompression = true;
        }
        else if (compression == CompressionMode.DONT_COMPRESS)
        {
            enableCompression = false;
        }
        else
        {
            // Any mode other than the three handled, null included, is rejected before anything is
            // written.
            throw new BuildException("Bad compression mode");
        }

        // If the file source is already compressed, write it directly
        if (compression == CompressionMode.PRE_COMPRESSED)
        {
            // Layout: size, flag true, size again as the compressed size, then data and check.
            writeLong(size);
            writeBoolean(true);
            writeLong(size);
            // An empty pre-compressed file sends no data, only the check value, matching the empty
            // case in writeUncompressed.
            if (size > 0)
            {
                FileInputStream fileStream = new FileInputStream(source);
                try
                {
                    transferFile(fileStream, size);
                }
                finally
                {
                    fileStream.close();
                }
            }
            else
            {
                writeInt(BUFFER_TRANSMISSION_CHECK);
            }
            return;
        }

        if (!enableCompression)
        {
            // Transfer uncompressed. Compression is disabled.
            writeUncompressed(source);
        }
        else
        {
            // Transfer compressed
            File compressed = new File(source.getAbsolutePath() + ".z");
            // The compressed copy goes to a sibling file with ".z" appended and is deleted once
            // sent.
            Decompressor.compress(source, compressed);
            long compressedLength = compressed.length();
            // Compression is kept only when it saves at least 16K; e.g. 100,000 bytes compressed
            // to 90,000 saves 10,000, so the original is sent plain.
            if (size - compressedLength < 16 * 1024)
            {
                // Stream uncompressed. Compression will be no benefit.
                writeUncompressed(source);
            }
            else
            {
                FileInputStream fileStream = new FileInputStream(compressed);
                try
                {
                    // The header carries the original size first and the compressed length third,
                    // the same layout as the pre-compressed branch.
                    writeLong(size);
                    writeBoolean(true);
                    writeLong(compressedLength);
                    transferFile(fileStream, compressedLength);
                }
                finally
                {
                    fileStream.close();
                }
            }
            compressed.delete();
        }
    }

    // Transfers a file to the output channel, without compression
    private void writeUncompressed(File source) throws IOException
    {
        // Plain layout: size, flag false, then data and check, with no second size field.
        long size = source.length();
        writeLong(size);
        writeBoolean(false);
        if (size > 0)
        {
            FileInputStream fileStream = new FileInputStream(source);
            try
            {
                transferFile(fileStream, size);
            }
            finally
            {
                fileStream.close();
            }
        }
        else
        {
            writeInt(BUFFER_TRANSMISSION_CHECK);
        }
    }

    private void transferFile(FileInputStream fileStream, long size) throws IOException
    {
        // Flushes first so the buffered header reaches the socket before the file bytes, which
        // bypass the buffer.
        flush();
        FileChannel sourceChannel = fileStream.getChannel();
        long position = 0L;
        while (size > 0L)
        {
            // transferTo may move fewer bytes than asked, so position and size advance by the
            // actual count; each request is capped at 256K, so a 600K file takes at least three
            // calls.
            long bytesTransferred = sourceChannel.transferTo(position, Math.min(size, 256 * 1024), channel);
            position += bytesTransferred;
            size -= bytesTransferred;
            // Counted here because these bytes never pass through the buffer or flush.
            TransferCounters.bytesSent.addAndGet(bytesTransferred);
        }
        // The check value goes into the buffer and leaves with the next flush or close.
        writeInt(BUFFER_TRANSMISSION_CHECK);
    }

    public void writeBoolean(boolean data)
    {
        ensureCapacity(1);
        buffer.put(data ? (byte) 1 : (byte) 0);
    }

    public void writeBytes(byte[] data)
    {
        int bytesRemaining = data.length;
        int idx = 0;
        while (bytesRemaining > 0)
        {
            // Chunks never exceed the capacity, so each fits after ensureCapacity; 10,000 bytes go
            // as 4096, 4096 and 1808.
            int bytesToEnd = Math.min(bytesRemaining, buffer.capacity());
            ensureCapacity(bytesToEnd);
            buffer.put(data, idx, bytesToEnd);
            idx += bytesToEnd;
            bytesRemaining -= bytesToEnd;
        }
    }

    public void writeInt(int data)
    {
        ensureCapacity(4);
        buffer.putInt(data);
    }

    public void writeLong(long data)
    {
        ensureCapacity(8);
        buffer.putLong(data);
    }

    public void writeString(String data)
    {
        if (data == null)
        {
            // Null is encoded as length -1. An empty string writes length 0 and no bytes.
            writeInt(-1);
        }
        else
        {
            // getBytes uses the platform default charset, so the length sent counts bytes, not
            // characters.
            byte[] bytes = data.getBytes();
            writeInt(bytes.length);
            writeBytes(bytes);
        }
    }
}
