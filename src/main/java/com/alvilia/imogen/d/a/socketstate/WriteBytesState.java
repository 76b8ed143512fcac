/*
 * Sends a byte array set by setBytes through the shared buffer in capacity-sized chunks. Each
 * write call either drains the current chunk or, once it is empty, copies the next one in, so a
 * refill and its write happen on separate calls. For 10000 bytes and a 4096-byte buffer, the
 * chunks are 4096, 4096 and 1808.
 */
package com.alvilia.imogen.d.a.socketstate;

import com.alvilia.imogen.builder.socket.TransferCounters;
import com.alvilia.imogen.io.nexus.InterestMode;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class WriteBytesState extends State {

  private int offset;
  private int remaining;
  private byte[] bytes;

  public WriteBytesState() {
    super(InterestMode.Writing);
  }

  @Override
  public final void enter(ChannelStateMachine owner) {
    // setBytes must come first. enter loads the first chunk so the first write has data.
    fill(owner.getBuffer());
  }

  @Override
  public void exit(ChannelStateMachine owner) {
    this.bytes = null;
  }

  @Override
  public final boolean write(ByteBuffer buffer, WritableByteChannel channel)
      throws IOException {

    int written;

    if (buffer.hasRemaining()) {

      written = channel.write(buffer);

      if (written == -1)
        throw new EOFException();

      if (written > 0) {
        TransferCounters.bytesSent.addAndGet(written);
      }

    } else {

      fill(buffer);

    }

    // Done only when no bytes are left to copy and the last chunk is fully written.
    return ((this.remaining == 0) && !buffer.hasRemaining());

  }

  private void fill(ByteBuffer buffer) {

    int limit;

    buffer.clear();
    limit = Math.min(remaining, buffer.capacity());
    buffer.limit(limit);
    buffer.put(bytes, offset, limit);
    buffer.flip();

    remaining -= limit;
    offset += limit;

  }

  public final void setBytes(byte[] bytes) {
    this.bytes = bytes;
    this.offset = 0;
    this.remaining = bytes.length;
  }

  @Override
  public String toString() {
    return "WritingBytes";
  }

}
