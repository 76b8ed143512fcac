// STAND-IN: a small replacement for the outside result-cache server (TCP 8114), which this code does
// not contain. It is written from the client's side of the protocol only (builder/ImogenConnection,
// builder/socket/SocketFileWriter and InputSocket) and really stores the uploaded files on disk and
// returns them. It is no part of the product.
//
// Start: java com.alvilia.imogen.stubs.CacheServer [port (8114)] [storage dir (./imogen-cache)] [bind address (127.0.0.1)]
package com.alvilia.imogen.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Wire format (big-endian, as java.nio.ByteBuffer writes it):
 * <ul>
 * <li>string: int byte count (-1 for null), then the bytes in the platform charset</li>
 * <li>handshake, once per connection: string "%%%" + user map joined with '|' (no reply)</li>
 * <li>100 (exists): string path, long version; reply one boolean byte</li>
 * <li>200 (fetch): string path, long version; reply boolean false, or true followed by a file</li>
 * <li>300 (put): string path, long version, then a file; no reply</li>
 * <li>-1: the client ends the session</li>
 * </ul>
 * A file is: long length, boolean compressed, [long compressed length when compressed], the body
 * bytes (none when length is 0), then the int end-of-data marker 181337837. Compressed bodies are
 * stored and returned as they came, with their flag, so the client decides what to do with them.
 */
public final class CacheServer {

    static final int OP_QUIT = -1;
    static final int OP_EXISTS = 100;
    static final int OP_FETCH = 200;
    static final int OP_PUT = 300;
    static final int END_OF_DATA = 181337837;

    private final File store;
    private final ServerSocket server;

    public CacheServer(int port, File store, InetAddress bindAddress) throws IOException {
        this.store = store;
        if (!store.isDirectory() && !store.mkdirs()) {
            throw new IOException("Cannot create cache directory " + store);
        }
        server = new ServerSocket(port, 50, bindAddress); // SO_REUSEADDR is on by default on Linux
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8114;
        File dir = new File(args.length > 1 ? args[1] : "imogen-cache");
        InetAddress bind = InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1");
        CacheServer cache = new CacheServer(port, dir, bind);
        log("cache server on " + cache.server.getLocalSocketAddress() + ", storing in " + dir.getAbsolutePath());
        cache.serve();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections until the server socket is closed; each runs on its own thread. */
    public void serve() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread t = new Thread(() -> session(socket), "cache " + socket.getRemoteSocketAddress());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void session(Socket socket) {
        String peer = String.valueOf(socket.getRemoteSocketAddress());
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 65536));
            String hello = readString(in);
            if (hello == null || !hello.startsWith("%%%")) {
                log(peer + ": bad handshake, closing");
                return;
            }
            log(peer + ": connected " + hello.substring(3));
            while (true) {
                int op;
                try {
                    op = in.readInt();
                } catch (EOFException e) {
                    break; // client went away without the quit code
                }
                if (op == OP_QUIT) {
                    break;
                }
                String path = readString(in);
                long version = in.readLong();
                File entry = entryFile(path, version);
                switch (op) {
                    case OP_EXISTS:
                        out.writeBoolean(entry.isFile());
                        out.flush();
                        log(peer + ": exists " + path + " " + Long.toHexString(version) + " -> " + entry.isFile());
                        break;
                    case OP_FETCH:
                        fetch(entry, out);
                        log(peer + ": fetch " + path + " " + Long.toHexString(version) + " -> " + entry.isFile());
                        break;
                    case OP_PUT:
                        long length = put(entry, in);
                        log(peer + ": put " + path + " " + Long.toHexString(version) + " (" + length + " bytes)");
                        break;
                    default:
                        log(peer + ": unknown request " + op + ", closing");
                        return;
                }
            }
            log(peer + ": closed");
        } catch (IOException e) {
            log(peer + ": " + e);
        }
    }

    /** One file per (path, version): the version in hex names the folder, a digest of the path the file. */
    private File entryFile(String path, long version) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(path).getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(new File(store, String.format("%016x", version)), name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads an uploaded file and stores it with its header (length, compressed flag and compressed
     * length), so a fetch sends back exactly what was put. The entry appears only once complete.
     */
    private long put(File entry, DataInputStream in) throws IOException {
        long length = in.readLong();
        boolean compressed = in.readBoolean();
        long physical = compressed ? in.readLong() : length;
        if (length < 0 || physical < 0) {
            throw new IOException("bad file size " + length + "/" + physical);
        }
        File dir = entry.getParentFile();
        dir.mkdirs();
        File temp = File.createTempFile(entry.getName(), ".part", dir);
        try {
            try (DataOutputStream file = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                file.writeLong(length);
                file.writeBoolean(compressed);
                if (compressed) {
                    file.writeLong(physical);
                }
                if (length > 0) {
                    copy(in, file, physical);
                }
            }
            int marker = in.readInt();
            if (marker != END_OF_DATA) {
                throw new IOException("bad end-of-data marker " + Integer.toHexString(marker));
            }
            Files.move(temp.toPath(), entry.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            temp.delete();
        }
        return length;
    }

    private static void fetch(File entry, DataOutputStream out) throws IOException {
        InputStream file;
        try {
            file = new FileInputStream(entry);
        } catch (IOException missing) {
            out.writeBoolean(false);
            out.flush();
            return;
        }
        try (InputStream stored = new BufferedInputStream(file)) {
            out.writeBoolean(true);
            stored.transferTo(out);
            out.writeInt(END_OF_DATA);
            out.flush();
        }
    }

    /** Copies exactly count bytes. */
    private static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[65536];
        while (count > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            count -= n;
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len == -1) {
            return null;
        }
        if (len < -1 || len > 131072) {
            throw new IOException("bad string length " + len);
        }
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes);
    }

    private static void log(String message) {
        System.out.println(message);
        System.out.flush();
    }
}
