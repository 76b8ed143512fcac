/*
 * I/O helpers. The closers accept null and swallow any close error. The process runner merges a
 * child's stderr into stdout, streams that output and returns the exit status. copyFile copies a
 * file and carries over its modification time.
 */
package com.alvilia.imogen.io;

import com.alvilia.imogen.builder.net.ChannelWriter;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.Socket;

public final class StreamUtils {
  public static void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) closeable.close();
    }
    catch (Exception e)
    {
    }
  }

  public static void closeQuietly(Socket socket) {
    try {
      if (socket != null) socket.close();
    }
    catch (Exception e)
    {
    }
  }

  public static void closeQuietly(ChannelWriter writer) {
    try {
      if (writer != null) writer.close();
    }
    catch (Exception e)
    {
    }
  }

  public static void closeDatagram(DatagramSocket socket) {
    if (socket != null) socket.close();
  }

  /**
   * Returns the child's exit status, or 2005 when it cannot be started or its output cannot be
   * read. In that case the stack trace is printed.
   */
  public static int runProcess(PrintStream output, String... args) {
    try {
      return runProcessStreaming(output, args);
    } catch (IOException e) {
      e.printStackTrace();
    }return 2005;
  }

  private static int runProcessStreaming(PrintStream output, String... arguments) throws IOException {
    ProcessBuilder builder = new ProcessBuilder(arguments);
    // Merging stderr into stdout leaves one pipe to drain, so the child cannot stall writing to an
    // unread stderr.
    builder.redirectErrorStream(true);
    Process process = builder.start();
    InputStream stream = process.getInputStream();
    StringBuilder capture = null;
    if (output == null)
      capture = new StringBuilder();
    int token;
    if (output != null)
      while ((token = stream.read()) != -1) output.print((char)token);
    else
      while ((token = stream.read()) != -1) capture.append((char)token);
    try
    {
      // waitFor is called only after the output reaches end of stream, so the child is never
      // blocked on a full pipe while this thread waits.
      return process.waitFor();
    } catch (InterruptedException e) {
      // Restores the interrupt flag for callers, and 3003 is returned in place of an exit status.
      Thread.currentThread().interrupt();
      e.printStackTrace();
    }return 3003;
  }

  public static void copyFile(File source, File target)
    throws IOException
  {
    // Copying a file onto itself would truncate it when the output opens, so identical canonical
    // paths return at once.
    if (source.getCanonicalFile().equals(target.getCanonicalFile())) return;
    InputStream in = null; OutputStream out = null;
    try {
      in = new FileInputStream(source);
      out = new FileOutputStream(target);
      byte[] buffer = new byte[16384];
      while (in.available() > 0) {
        int len = Math.min(in.available(), buffer.length);
        len = in.read(buffer, 0, len);
        if (len < 0) break;
        out.write(buffer, 0, len);
      }
    }
    finally {
      if (in != null) try { in.close(); } catch (IOException e) {  } 
      // The source's timestamp is applied only after the target closes cleanly.
      if (out != null) try { out.close(); target.setLastModified(source.lastModified());
        }
        catch (IOException e) {  }
    }
  }
}
