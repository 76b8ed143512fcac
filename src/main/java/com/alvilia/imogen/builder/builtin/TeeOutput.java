/*
 * Writes each line to a file, then forwards the same line to the next LineWriter, so output is
 * both saved and passed on; the constructor opens the file, replacing any earlier content.
 */
package com.alvilia.imogen.builder.builtin;

import com.alvilia.imogen.builder.command.LineWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class TeeOutput implements LineWriter
{
	private PrintWriter writer;
	
	private LineWriter next;
	
	public TeeOutput(File file, LineWriter next) throws IOException
	{
		this.writer = new PrintWriter(new FileWriter(file));
		this.next = next;
	}
	
	/**
	 * Must be the last call, because writeLine needs the writer.
	 */
	public final void close()
	{
		writer.close();
		writer = null;
	}

	public final void writeLine(String line)
	{
		writer.println(line);
		next.writeLine(line);
	}
}
