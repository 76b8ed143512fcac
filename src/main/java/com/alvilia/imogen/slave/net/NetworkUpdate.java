/*
 * Moves a file over a socket in a simple frame: the writeUTF form of "Update", an eight-byte
 * length, the file bytes and a four-byte trailer. sendUpdate writes that frame to a SocketChannel.
 * receive starts after the command string and copies exactly the announced length into a file.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.util.Formats;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public final class NetworkUpdate {
    private static final byte[] updateHeader;

    static {
        final ByteArrayOutputStream bs = new ByteArrayOutputStream();
        final DataOutputStream ds = new DataOutputStream(bs);
        try {
            ds.writeUTF("Update");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Assigned in finally so the final field is set even if the write fails; the header is
            // then whatever was written.
            updateHeader = bs.toByteArray();
            try { bs.close(); } catch (IOException e) { }
        }
    }

    public static void receive(final DataInputStream in, final File toFile) throws IOException {
        final FileOutputStream out = new FileOutputStream(toFile);
        try {
            long bytes = in.readLong();
            Logger2.getInstance().log("Receiving " + toFile.getAbsolutePath() + " (" + Formats.formatSignedBytes(bytes) + ")");
            byte[] buffer = new byte[64 * 1024];
            while (bytes > 0) {
                // Each read asks for at most 64 KiB or the bytes left. For 150,000 bytes that is
                // 65,536, then 65,536, then 18,928, when each read fills its request.
                final int n = in.read(buffer, 0, (int) Math.min(bytes, buffer.length));
                if (n < 0)
                    throw new EOFException("Stream ended with " + bytes + " bytes still expected");
                out.write(buffer, 0, n);
                bytes -= n;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            out.close();
        }
    }

    public static void sendUpdate(final SocketChannel out, final File updateFile) throws IOException {
        final ByteBuffer buf = IoUtils.allocateBuffer(64*1024, false);
        buf.put(updateHeader);
        buf.putLong(updateFile.length());
        buf.flip();
        while (buf.hasRemaining())
            out.write(buf);

        final FileInputStream in = new FileInputStream(updateFile);
        long position = 0, remaining = updateFile.length();
        try {
            while (remaining > 0) {
                // transferTo may move fewer bytes than asked, so position and remaining follow the
                // returned count. A 25 MiB file goes in requests of at most 10, 10 and 5 MiB.
                final long n = in.getChannel().transferTo(position, Math.min(10 * 1024 * 1024, remaining), out);
                position += n;
                remaining -= n;
            }
            /*
             * The trailer: a recognizable 32 bit value sent after the file data.
             */
            buf.clear();
            buf.putInt(181337837);
            buf.flip();
            out.write(buf);
        } finally {
            in.close();
        }
    }
}
