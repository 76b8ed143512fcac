/*
 * Static I/O helpers: closing streams, sockets and socket file writers quietly, copying a file,
 * allocating a byte buffer with a heap fallback, and running an external command while echoing its
 * output. Each closeQuietly overload returns at once on null and swallows any exception from
 * close, so it can run in finally blocks; runProcessInternal uses it to release the process pipes.
 */
package com.alvilia.imogen.io;

import com.alvilia.imogen.builder.socket.SocketFileWriter;
import com.alvilia.imogen.error.BuildException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public final class IoUtils
{
	public static void closeQuietly(Closeable stream) {
		if (stream == null) return;
	
		try {
			stream.close();
		}
		catch (Exception ex) {
			// Ignored
		}
	}

	
	public static void closeQuietly(Socket socket) {
		if (socket == null) return;
	
		try {
			socket.close();
		}
		catch (Exception ex) {
			// Ignored
		}
	}
	
	
	public static void closeQuietly(SocketFileWriter writer) {
		if (writer == null) return;
	
		try {
			writer.close();
		}
		catch (Exception ex) {
			// Ignored
		}
	}

	
	/**
	 * Returns the process exit code, or 2005 when starting or reading the process throws
	 * IOException; an interrupted wait yields 3003 from runProcessInternal.
	 */
	public static int runProcess(PrintStream out, String... command) {
		try 	{
			return runProcessInternal(out, command);
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			return 2005;
		}
	}

	
	public static void copyFile(File src, File dst) throws IOException {
		// Comparing canonical files catches one file reached through two paths; opening the output
		// stream on the source itself would truncate it before reading.
		if (src.getCanonicalFile().equals(dst.getCanonicalFile())) return;
		InputStream in = null;
		OutputStream out = null;
		
		try 	{
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			
			byte[] buf = new byte[16384];
			// Each pass reads at most min(available, 16384) bytes, so 40000 available bytes are
			// read as 16384 first; the loop ends when available() reports zero or read returns -1.
			while (true) 	{
				final int len = in.available();
				if (len <= 0) break;
				
				final int n = in.read(buf, 0, Math.min(len, buf.length));
				if (n < 0) break;
				out.write(buf, 0, n);
			}
		}
		finally {
			try 	{
				if (in != null) in.close();
			}
			catch (IOException ex) {
				// Ignored
			}

			try 	{
				if (out != null) 	{
					out.close();
					// A close that throws skips copying the timestamp.
					dst.setLastModified(src.lastModified());
				}
			}
			catch (IOException ex)	{
				// Ignored
			}
		}
	}

	
	/**
	 * With preferDirect, tries a direct buffer first and falls back to a heap buffer. Throws
	 * BuildException only when both allocations fail.
	 */
	public static ByteBuffer allocateBuffer(int size, boolean preferDirect) {
		ByteBuffer dst = null;
		
		if (preferDirect) {
			try 	{
				dst = ByteBuffer.allocateDirect(size);
			}
			catch (OutOfMemoryError ex)	{
				// Ignored
			}
		}

		if (dst == null) {
			try 	{
				dst = ByteBuffer.allocate(size);
			}
			catch (OutOfMemoryError ex) {
				// Ignored
			}
		}

		if (dst == null) {
			throw new BuildException("Out of buffer memory for I/O operation");
		}
		return dst;
	}

	
	private static int runProcessInternal(PrintStream out, String... command) throws IOException {
		Process process = null;
		
		try 	{		
			ProcessBuilder pb = new ProcessBuilder(command);
			// Merging stderr into stdout leaves a single stream to drain, and out sees both in
			// arrival order.
			pb.redirectErrorStream(true);
			process = pb.start();
			
			final InputStream in = process.getInputStream();
			
			if (out != null) 	{
				int ch;
				// Each byte is cast to a char, so multibyte characters print as separate chars.
				while ((ch = in.read()) != -1) 	{
					out.print((char) ch);
				}
			}
			else 	{
				StringBuilder sb = new StringBuilder();

				int ch;
				while ((ch = in.read()) != -1) 	{
					sb.append((char) ch);
				}
			}
			
			try 	{
				// Waiting only after the output hits end of stream keeps the child from stalling
				// on a full pipe.
				return process.waitFor();
			}
			catch (InterruptedException ex) {
				// The status is restored so the caller can still see the interrupt.
				Thread.currentThread().interrupt();
			}
		}
		finally 	{
			// Runs on the return and exception paths alike, releasing all three pipe handles.
			if (process != null)	{
				closeQuietly(process.getInputStream());
				closeQuietly(process.getErrorStream());
				closeQuietly(process.getOutputStream());
			}
		}

		// Reached only when waitFor was interrupted.
		return 3003;
	}
}
