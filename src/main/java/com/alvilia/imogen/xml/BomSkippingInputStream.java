package com.alvilia.imogen.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Drops a leading UTF-8 byte-order mark (EF BB BF) from the wrapped stream; any other leading
 * bytes are passed through unchanged.
 */
public final class BomSkippingInputStream extends FilterInputStream {
  private final byte[] head = new byte[3];
  private int headPos;
  private int headLen = -1;

  public BomSkippingInputStream(InputStream in) {
    super(in);
  }

  /** Reads the first bytes once and keeps them unless they are the byte-order mark. */
  private void readHead() throws IOException {
    if (this.headLen >= 0) return;
    int n = 0;
    while (n < 3) {
      int c = this.in.read();
      if (c < 0) break;
      this.head[n++] = (byte) c;
    }
    if (n == 3 && (this.head[0] & 0xff) == 0xef && (this.head[1] & 0xff) == 0xbb && (this.head[2] & 0xff) == 0xbf) {
      n = 0;
    }
    this.headLen = n;
    this.headPos = 0;
  }

  @Override
  public int read() throws IOException {
    readHead();
    if (this.headPos < this.headLen) {
      return this.head[this.headPos++] & 0xff;
    }
    return this.in.read();
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    readHead();
    if (len == 0) return 0;
    if (this.headPos < this.headLen) {
      int n = Math.min(len, this.headLen - this.headPos);
      System.arraycopy(this.head, this.headPos, b, off, n);
      this.headPos += n;
      return n;
    }
    return this.in.read(b, off, len);
  }

  @Override
  public long skip(long n) throws IOException {
    readHead();
    long skipped = 0;
    while (skipped < n && this.headPos < this.headLen) {
      this.headPos++;
      skipped++;
    }
    return skipped + (skipped < n ? this.in.skip(n - skipped) : 0);
  }

  @Override
  public int available() throws IOException {
    int pending = this.headLen < 0 ? 0 : this.headLen - this.headPos;
    return pending + this.in.available();
  }

  @Override
  public boolean markSupported() {
    return false;
  }
}
