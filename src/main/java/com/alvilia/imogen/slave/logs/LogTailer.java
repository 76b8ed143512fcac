/*
 * Follows a text file as it grows, using a RandomAccessFile and a byte offset shared by its three
 * read paths. readAll consumes everything from the reader's position and records the end as the
 * offset, so later reads return only appended lines. readNextLine returns one new line per call,
 * or null. run polls in a loop instead, sending each new line to the registered sinks and sleeping
 * between passes. Both readNextLine and run reopen the file from the start when it becomes shorter
 * than the offset.
 */
package com.alvilia.imogen.slave.logs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

public final class LogTailer extends Thread
  implements LineSink
{
  private File file;
  private final Set<LineSink> listeners = new HashSet<>();
  private int sleepMillis;
  private RandomAccessFile reader;
  private boolean fromStart;
  private boolean running = false;
  private long offset;

  public LogTailer(File f) {
    this(f, 2000, true);
  }

  @SneakyThrows
  private LogTailer(File f, int pollInterval, boolean readFromStart) {
    this.file = f;

    this.reader = new RandomAccessFile(f, "r");
    this.offset = this.reader.length();
    this.sleepMillis = 2000;
    this.fromStart = true;
    if (this.fromStart)
      this.offset = 0L;
  }

  @SneakyThrows
  public final StringBuilder readAll()
  {
    // File.length is a long, so the capacity hint is capped at Integer.MAX_VALUE before the int
    // cast. It only pre-sizes the buffer.
    StringBuilder buffer = new StringBuilder(this.file.length() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)this.file.length());
    String line;
    // RandomAccessFile.readLine strips the line terminator and maps each byte to one char, so a
    // newline is added back and multi-byte text is not decoded.
    while ((line = this.reader.readLine()) != null) {
      buffer.append(line).append("\n");
    }
    // Storing the end position here means a readNextLine right after readAll returns null until
    // the file grows.
    this.offset = this.reader.getFilePointer();
    return buffer;
  }

  private void notifyListeners(String line) {
    for (LineSink sink : this.listeners)
      sink.write(line);
  }

  @SneakyThrows
  public final String readNextLine()
  {
    long len = this.reader.length();
    // the file shrank, so start again from its beginning
    if (len < this.offset)
    {
      this.reader.close();
      this.reader = new RandomAccessFile(this.file, "r");
      this.offset = 0L;
    }

    // New bytes exist only past the offset. A trailing line with no newline yet is still returned,
    // up to the end of the file.
    if (len > this.offset)
    {
      this.reader.seek(this.offset);
      String line = this.reader.readLine();
      // The offset moves past exactly one line, so each call consumes one line even when several
      // are waiting.
      this.offset = this.reader.getFilePointer();

      return line;
    }

    // Null means no new data, not end of stream. Callers poll again later.
    return null;
  }

  public final void run()
  {
    this.running = true;
    try {
      while (this.running) {
        long len = this.reader.length();
        // the file shrank, so start again from its beginning
        if (len < this.offset)
        {
          this.reader.close();
          this.reader = new RandomAccessFile(this.file, "r");
          this.offset = 0L;
        }

        if (len > this.offset)
        {
          String line;
          this.reader.seek(this.offset);
          // Unlike readNextLine, this drains every available line in one pass before saving the
          // offset.
          for (line = this.reader.readLine(); line != null; line = this.reader.readLine())
          {
            notifyListeners(line);
          }

          this.offset = this.reader.getFilePointer();
        }
        // An interrupt during sleep throws InterruptedException, which is caught below and ends
        // the loop.
        sleep(this.sleepMillis);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * As a sink itself, this tailer echoes each line to standard output.
   */
  public final void write(String data)
  {
    System.out.println(data);
  }
}
