package com.alvilia.imogen.builder.builtin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes each line to the file first, then passes it on to next; an existing file is truncated.
 */
public final class TeeOutput implements LogSink
{
	private PrintWriter writer;
	
	private LogSink next;
	
	public TeeOutput(File file, LogSink next) throws IOException
	{
		this.writer = new PrintWriter(new FileWriter(file));
		this.next = next;
	}
	
	/**
	 * Must be the last call, because write needs the writer.
	 */
	public final void close()
	{
		writer.close();
		writer = null;
	}

	public final void write(String line)
	{
		writer.println(line);
		next.write(line);
	}
}
