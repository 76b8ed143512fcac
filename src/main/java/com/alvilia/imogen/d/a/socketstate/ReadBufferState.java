/*
 * Reads into the shared buffer until it is full up to its limit, so the caller must set that limit
 * first, as ReadIntState does with 4.
 */
package com.alvilia.imogen.d.a.socketstate;

import com.alvilia.imogen.builder.socket.TransferCounters;
import com.alvilia.imogen.io.nexus.InterestMode;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class ReadBufferState extends State {

  ReadBufferState() {
    super(InterestMode.Reading);

  }

  @Override
  public boolean read(ByteBuffer buffer, ReadableByteChannel channel)
      throws IOException {

    int read;

    read = channel.read(buffer);

    // End of stream is an error: the machine cancels the key and passes this EOFException to
    // onError.
    if (read == -1)
      throw new EOFException();

    if (read > 0) {
      TransferCounters.bytesQueued.addAndGet(read);
    }

    return !buffer.hasRemaining();

  }

  @Override
  public String toString() {
    return "ReadingBuffer";
  }

}
