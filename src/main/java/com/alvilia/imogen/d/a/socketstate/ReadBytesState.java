/*
 * Reads a fixed number of bytes into an array, one buffer-sized chunk per read call. The array is
 * either supplied by setBytes or grown from empty after setLength. It finishes once the remaining
 * count reaches zero, and exit resets it, so it must be set again before reuse.
 */
package com.alvilia.imogen.d.a.socketstate;

import com.alvilia.imogen.builder.socket.TransferCounters;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.nexus.InterestMode;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;

public class ReadBytesState extends State {

  private int offset;
  private int remaining;
  byte[] bytes;

  ReadBytesState() {
    super(InterestMode.Reading);
  }

  @Override
  public void exit(ChannelStateMachine owner) {
    this.bytes = null;
    // Negative counters make a later read fail until setBytes or setLength is called again.
    this.offset = -1;
    this.remaining = -1;
  }

  @Override
  public final boolean read(ByteBuffer buffer, ReadableByteChannel channel)
      throws IOException {

    int read;
    int limit;

    if ((offset < 0) || (remaining < 0))
      throw new BuildException("ReadingBytes");

    // Caps each read at what is still wanted, so bytes of the next message stay in the channel.
    limit = Math.min(remaining, buffer.capacity());
    buffer.clear().limit(limit);

    read = channel.read(buffer);

    if (read == -1)
      throw new EOFException();

    if (read > 0) {
      TransferCounters.bytesQueued.addAndGet(read);
    }

    if (read > 0) {
      buffer.flip();
      // Grows the array by doubling but never past the total length. For length 100 with reads of
      // 30, 40 and 30, the sizes go 0, 30, 70, 100, ending exactly at the length.
      if (offset + read > bytes.length) {
        int total = offset + remaining;
        int grown = (int) Math.min((long) bytes.length * 2, (long) total);
        bytes = Arrays.copyOf(bytes, Math.max(offset + read, grown));
      }
      buffer.get(bytes, offset, read);
      offset += read;
      remaining -= read;
    }

    return (remaining == 0);

  }

  public final void setBytes(byte[] bytes) {
    this.bytes = bytes;
    this.offset = 0;
    this.remaining = bytes.length;
  }

  final void setLength(int length) {
    if (length < 0)
      throw new BuildException("Invalid length: " + length);
    this.bytes = new byte[0];
    this.offset = 0;
    this.remaining = length;
  }

  @Override
  public String toString() {
    return "ReadingBytes";
  }

}
