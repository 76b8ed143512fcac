/*
 * Reads typed values and whole files from a SocketChannel through one reusable ByteBuffer, adding
 * received bytes and files to TransferCounters. Each primitive read fills the buffer with exactly
 * the bytes it needs and then decodes them. receiveFile layers a header, the file body and a
 * trailing marker on top of those reads. File bodies are copied straight from the socket into a
 * FileChannel, gated by TransferLimiter permits. While reading, the volatile lastActive and busy
 * fields are updated so other threads can observe progress. Sockets with a non-zero expected size
 * stay registered with StaleEntryChecker from construction until close.
 */
package com.alvilia.imogen.builder.socket;

import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.discovery.StaleEntryChecker;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.util.FileUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

public final class InputSocket implements InputChannel {

	/**
	 * Shared by every instance; prepareChannel writes it at a file's last position to extend the
	 * file, which is why that write happens under LOCK.
	 */
	private static final ByteBuffer zeroByte = IoUtils.allocateBuffer(1, false);
	private final SocketChannel channel;
	private ByteBuffer buffer;
	private final long expectedSize;
	/**
	 * Two static locks chosen by the parity of the thread id, so at most two decompressions run at
	 * once across all sockets, one per lock.
	 */
	private static final Object[] locks = new Object[] {
		new Object(),
		new Object()
	};
	private volatile long lastActive;

	private volatile boolean busy;

	public InputSocket(SocketChannel channel, long expectedSize) {
		// The 65536-byte default buffer caps a single fillBuffer call and sets the chunk size used
		// by readBytes.
		this(channel, expectedSize, IoUtils.allocateBuffer(65536, true));
	}

	public InputSocket(SocketChannel channel, long expectedSize, ByteBuffer buffer) {
		this.channel = channel;
		this.buffer = buffer;
		this.expectedSize = expectedSize;
		// Only sockets with a non-zero expected size are registered; close unregisters under the
		// same test, so additions and removals stay paired.
		if (expectedSize != 0) {
			StaleEntryChecker.getInstance().add(this);
		}
	}

	private void transferToChannel(FileChannel fileChannel, long size) throws IOException {
		// Blocks until a permit is free; the finally block returns the permit even if the copy
		// fails.
		TransferLimiter.transferPermits.acquireUninterruptibly();
		try {
			lastActive = System.currentTimeMillis();
			busy = true;
			long offset = 0;
			while (size > 0) {
				// Copies at most 10485760 bytes per call at the running file offset. If each call
				// moves its full amount, 25000000 bytes take three calls: 10485760, 10485760 and
				// 4028480.
				long read = fileChannel.transferFrom(channel, offset,
					Math.min(size, 10485760L));
				// A negative count, or zero on a blocking channel, means the sender stopped early.
				// Zero on a non-blocking channel simply loops and tries again.
				if (read < 0 || (read == 0 && channel.isBlocking())) {
					throw new EOFException();
				} else if (read > 0) {
					lastActive = System.currentTimeMillis();
					offset += read;
					size -= read;
					TransferCounters.bytesQueued.addAndGet(read);
				}
			}
			TransferCounters.filesQueued.incrementAndGet();
		} finally {
			busy = false;
			TransferLimiter.transferPermits.release();
		}
	}

	public final void close() {
		if (expectedSize != 0) {
			StaleEntryChecker.getInstance().remove(this);
		}
		IoUtils.closeQuietly(channel);
	}

	public final boolean readBoolean() {
		fillBuffer(1);
		return (buffer.get() == 1);
	}

	public final void readBytes(byte[] dest) {
		int remaining = dest.length;
		int offset = 0;
		while (remaining > 0) {
			// Reads in buffer-sized pieces because fillBuffer cannot request more than the
			// buffer's capacity; with 65536 bytes, a 100000-byte array is read as 65536 then
			// 34464.
			int amount = Math.min(remaining, buffer.capacity());
			fillBuffer(amount);
			buffer.get(dest, offset, amount);
			remaining -= amount;
			offset += amount;
		}
	}

	public final int readInt() {
		this.fillBuffer(4);
		return buffer.getInt();
	}

	private final void fillBuffer(int bytes) {
		try {
			// The limit is set to the requested count, so channel.read never consumes bytes that
			// belong to the next value.
			buffer.clear().limit(bytes);
			lastActive = System.currentTimeMillis();
			busy = true;
			try {
				int remaining = bytes;
				while (remaining > 0) {
					int actual = channel.read(buffer);
					if (actual < 0) {
						throw new EOFException();
					}
					remaining -= actual;
				}
			} finally {
				busy = false;
			}
			TransferCounters.bytesQueued.addAndGet(bytes);
			// Flipping exposes the bytes just read to the get call that follows.
			buffer.flip();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final long readLong() {
		fillBuffer(8);
		return buffer.getLong();
	}

	public final String readString() {
		try {
			int len = this.readInt();
			// A length of -1 encodes null; any other value must lie between 0 and 131072. The
			// bytes are decoded with the platform default charset.
			if (len > 131072 || len < -1) {
				throw new IOException("Bad string length");
			}
			if (len == -1) {
				return null;
			} else {
				byte[] bytes = new byte[len];
				readBytes(bytes);
				return new String(bytes);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final long receiveFile(File actual) {
		return receiveFile(actual, CompressionMode.DECOMPRESS);
	}

	public final long receiveFile(File actual, CompressionMode compressionMode) {
		try {
			// Creates the parent directory, taken as everything in the absolute path before the
			// last separator.
			FileUtil.ensureDirectory(actual.getAbsolutePath().substring(0, actual.getAbsolutePath().lastIndexOf(File.separator)));
			// The header is the logical size followed by a compressed flag; a compressed body is
			// preceded by its own physical size.
			final long logicalSize = this.readLong();
			boolean shouldDeCompress = this.readBoolean();
			if (logicalSize > 0) {
				long physicalSize;
				// Only when the sender compressed the file and the caller asked for DECOMPRESS
				// does the body go to a sibling ".z" file, which is then expanded into the target.
				if (shouldDeCompress && compressionMode == CompressionMode.DECOMPRESS) {
					physicalSize = this.readLong();
					if (physicalSize < 0) {
						throw new IOException(actual + " Bad file size: " + physicalSize);
					}
					File zipped = new File(actual.getAbsolutePath() + ".z");
					try {
						FileOutputStream zippedStream = new FileOutputStream(zipped);
						FileChannel zippedSink = zippedStream.getChannel();
						try {
							prepareChannel(zippedSink, physicalSize);
							this.transferToChannel(zippedSink, physicalSize);
						} finally {
							if (zippedSink != null) {
								try {
									zippedSink.close();
								} catch (IOException io) {
								}
							}
							try {
								zippedStream.close();
							} catch (IOException ioe) {
							}
						}
						synchronized (locks[(int) Thread.currentThread().getId() & 1]) {
							Decompressor.decompressFile(zipped, actual);
						}
					} finally {
						// The ".z" file is removed whether or not decompression succeeded; if
						// deletion fails, it is left for JVM exit.
						if (!zipped.delete()) {
							zipped.deleteOnExit();
						}
					}
				} else {
					// Any other case stores the body as received, so a compressed payload keeps
					// its compressed bytes and its physical length.
					if (shouldDeCompress) {
						physicalSize = this.readLong();
					} else {
						physicalSize = logicalSize;
					}
					if (physicalSize < 0) {
						throw new IOException(actual + " Bad file size: " + physicalSize);
					}

					FileOutputStream ff = new FileOutputStream(actual);
					FileChannel fileChannel = ff.getChannel();
					try {
						this.prepareChannel(
							fileChannel,
							physicalSize);
						this.transferToChannel(fileChannel, physicalSize);
					} finally {
						ff.close();
					}
				}
			} else {
				// A non-positive logical size carries no body; the target is created, or cut to
				// zero length.
				RandomAccessFile af = new RandomAccessFile(actual, "rws");
				af.setLength(0);
				af.close();
			}
			final int endOfFile = this.readInt();
			// Every file must be followed by a fixed int marker; any other value means the stream
			// is out of step.
			if (endOfFile != 181337837) {
				throw new IOException(actual + " Bad EOF marker: " + Integer.toHexString(endOfFile));
			}
			if (!actual.exists())
				throw new IOException(
					"We thought we got '" + actual + "' but didn't");
			// Returns the logical size, not the number of bytes actually received.
			return logicalSize;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private static final Object LOCK = new Object();

	private static void prepareChannel(FileChannel fileChannel,
		final long size) {
		try {
			synchronized (LOCK) { // size changes are serialized across all channels
				if (size > fileChannel.size()) {
					// grow the file by writing a single byte at its last position
					zeroByte.clear();
					fileChannel.position(size - 1);
					fileChannel.write(zeroByte);
				} else {
					fileChannel.truncate(size);
				}
				fileChannel.position(0);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final long getLastActive() {
		return lastActive;
	}

	public final long getExpectedSize() {
		return expectedSize;
	}

	public final boolean isBusy() {
		return busy;
	}

	/**
	 * Closes only the socket; unlike close, it leaves the StaleEntryChecker registration in place.
	 */
	public final void closeChannel() {
		IoUtils.closeQuietly(channel);
	}

	@Override
	public final String toString() {
		Socket socket = this.channel.socket();
		if (socket.isBound()) {
			// When the socket is bound, the remote peer is named through HostNameResolver.
			return "InputSocket[" + HostNameResolver.getInstance().resolve(socket.getInetAddress()).getFullName() + ":" + socket.getPort() + "]";
		}
		return "InputSocket[Unbound]";
	}

	// rethrows any exception, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Declaring a RuntimeException return lets callers write "throw sneakyThrow(x)", so the
		// compiler sees each path end in a throw; the method itself never returns.
		throw (T) thrown;
	}
}
