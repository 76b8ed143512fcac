/*
 * Writes the shared buffer's remaining bytes, counts them as sent, and finishes once the buffer is
 * drained. Partial writes return false and wait for the next writable event. The caller must fill
 * and flip the buffer first, as WriteIntState does in enter.
 */
package com.alvilia.imogen.d.a.socketstate;

import com.alvilia.imogen.builder.socket.TransferCounters;
import com.alvilia.imogen.io.nexus.InterestMode;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class WriteBufferState extends State {

  WriteBufferState() {
    super(InterestMode.Writing);
  }

  @Override
  public final boolean write(ByteBuffer buffer, WritableByteChannel channel)
      throws IOException {

    int written;

    written = channel.write(buffer);

    if (written == -1)
      throw new EOFException();

    if (written > 0) {
      TransferCounters.bytesSent.addAndGet(written);
    }

    if (buffer.hasRemaining())
      return false;

    return true;

  }

  @Override
  public String toString() {
    return "WritingBuffer";
  }

}
