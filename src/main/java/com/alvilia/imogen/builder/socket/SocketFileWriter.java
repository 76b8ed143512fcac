/*
 * Writes a framed byte stream to a SocketChannel. Primitives and strings go into a buffer that is
 * flushed when the next value would not fit, while file contents bypass the buffer and go straight
 * from a FileChannel to the socket. For each file, sendFile writes the original length, a
 * compressed flag and, when compressed, the sent length, then the data and an int end-of-data
 * marker. I/O errors surface as unchecked rethrows of the original checked exception.
 */
package com.alvilia.imogen.builder.socket;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

/**
 * Send via a {@link SocketChannel}, and read via an ordinary {@link FileInputStream}.
 * All write operations are buffered.
 */
public final class SocketFileWriter {

    private final SocketChannel channel;
    private final ByteBuffer buffer;

    public SocketFileWriter(final SocketChannel channel) {
        this.channel = channel;
        buffer = IoUtils.allocateBuffer(4096, true);
    }

    private final void ensureCapacity(final int bytes) {

        // Flushes when the value would run past capacity; for example at position 4090 with
        // capacity 4096, an 8-byte long needs 4098 and forces a flush first.
        if (buffer.capacity() < (buffer.position() + bytes)) {
            flush();
        }
    }

    public final void close() {

        try {
            // A RuntimeException from flush propagates, but flush's rethrown IOException is
            // checked and lands in the second catch, so an I/O failure while flushing is swallowed
            // and the channel is still closed.
            flush();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            // OK, an I/O failure while flushing is ignored.
        }

        try {
            if (!channel.isOpen()) {
                return;
            }
            channel.close();
        } catch (IOException ex) {
            return;
        }
    }

    public final void flush() {

        try {
            // On a closed channel the buffered bytes are not written and are discarded by the
            // clear below.
            if (channel.isOpen()) {

                buffer.flip();

                TransferCounters.bytesSent.addAndGet(buffer.remaining());

                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
            buffer.clear();
            
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        } 
    }

    /**
     * Read and send a file to the stream.
     *
     * @param source file to be distributed
     * @param compressionMode how the file is compressed for the transfer
     */
    public final void sendFile(final File source, final CompressionMode compressionMode) {

        try {
            long length = source.length();

            // decide to compress or not.

            boolean compress = false;

            if (compressionMode == CompressionMode.AUTO_COMPRESS) {

                // AUTO_COMPRESS compresses only files of at least 64 KiB (65536 bytes).
                compress = length >= 65536;
            } else if (compressionMode == CompressionMode.PRE_COMPRESSED) {

                compress = true;
            } else if (compressionMode == CompressionMode.DONT_COMPRESS) {

                compress = false;
            } else {

                throw new BuildException("Bad compression mode");
            }

            // how to transfer

            if (compressionMode == CompressionMode.PRE_COMPRESSED) {

                // Pre-compressed files are sent as they are, with the same length in both header
                // fields and the flag set.
                writeLong(length);
                writeBoolean(true);
                writeLong(length);

                if (length > 0) {

                    final FileInputStream fis = new FileInputStream(source);
                    try {
                        sendChannel(fis, length);
                    } finally {

                        fis.close();
                    }
                } else {

                    writeInt(181337837); // end-of-data marker
                }
            } else if (!compress) {
                sendUncompressed(source);
            } else {
                final File compressed = new File(source.getAbsolutePath() + ".z");
                Decompressor.compressFile(source, compressed);

                long zlength = compressed.length();

                // Compression is kept only if it saves at least 16 KiB; for example 100000 bytes
                // shrinking to 90000 saves 10000, under 16384, so the original file is sent
                // uncompressed.
                if ((length - zlength) < 16 * 1024) {

                    sendUncompressed(source);
                } else {

                    final FileInputStream fis = new FileInputStream(compressed);
                    try {
                        writeLong(length);
                        writeBoolean(true);
                        writeLong(zlength);

                        sendChannel(fis, zlength);

                    } finally {
                        fis.close();
                    }
                }

                compressed.delete();
            }
        } catch (Exception ex) {
            throw sneakyThrow(ex);
        }
    }

    private void sendUncompressed(final File source) throws IOException {

        final long length = source.length();
        writeLong(length);
        writeBoolean(false);

        if (length > 0) {
            final FileInputStream fis = new FileInputStream(source);
            try {
                sendChannel(fis, length);
            } finally {
                fis.close();
            }
        } else {

            writeInt(181337837); // end-of-data marker
        }
    }

    private void sendChannel(final FileInputStream fis, long length) throws IOException {

        // Pushes the buffered header onto the socket before transferTo writes directly to the
        // channel; otherwise the file bytes would arrive ahead of their header.
        flush();

        // At most four files stream at once across the process, since TransferLimiter's semaphore
        // holds four fair permits; the permit is released even when the transfer fails.
        TransferLimiter.transferPermits.acquireUninterruptibly();
        try {
            long offset = 0;

            FileChannel fc = fis.getChannel();

            while (length > 0) {

                // transferTo does not move the file position, so the offset is tracked here; each
                // call moves at most 10 MiB (10485760 bytes).
                long sent = fc.transferTo(offset, Math.min(length, 10 * 1024 * 1024), channel);

                offset += sent;
                length -= sent;
                TransferCounters.bytesSent.addAndGet(sent);
            }

            TransferCounters.filesSent.incrementAndGet();

        } finally {

            TransferLimiter.transferPermits.release();
        }

        // The end marker is buffered after the permit is released and goes out on the next flush.
        writeInt(181337837); // end-of-data marker
    }

    public final void writeBoolean(final boolean state) {

        ensureCapacity(1);
        try {
            buffer.put(state ? (byte) 1 : (byte) 0);
        } catch (BufferOverflowException ex) {
            throw sneakyThrow(new AsynchronousCloseException());
        }
    }

    public final void writeBytes(final byte[] array) {

        int offset = 0;
        int todo = array.length;

        while (todo > 0) {
            // Chunks never exceed the buffer capacity, so each fits after a flush; a 10000-byte
            // array with capacity 4096 goes as 4096, 4096 and 1808 bytes.
            final int count = Math.min(todo, buffer.capacity());
            ensureCapacity(count);
            try {
                buffer.put(array, offset, count);
            } catch (BufferOverflowException ex) {
                throw sneakyThrow(new AsynchronousCloseException());
            }
            offset += count;
            todo -= count;
        }
    }

    public final void writeInt(final int i) {

        ensureCapacity(4);
        try {
            buffer.putInt(i);
        } catch (BufferOverflowException ex) {
            throw sneakyThrow(new AsynchronousCloseException());
        }
    }

    public final void writeLong(final long l) {

        ensureCapacity(8);
        try {
            buffer.putLong(l);
        } catch (BufferOverflowException ex) {
            throw sneakyThrow(new AsynchronousCloseException());
        }
    }

    public final void writeString(final String str) {

        if (str == null) {

            // Length -1 marks null, so a reader can tell it apart from an empty string, which is
            // sent as length 0 with no bytes.
            writeInt(-1);
            return;
        }                

        final byte[] bytes = str.getBytes(); // uses default platform charset
        writeInt(bytes.length);
        writeBytes(bytes);
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast is erased, so the original checked exception is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(ex), and the
        // method never returns.
        throw (T) thrown;
    }
}
