/*
 * Collects a return code plus output lines, keeping at most 100 lines in memory and moving
 * everything to a temporary file once a 101st line arrives. Lines come in through add or
 * writeLine. closeOutput must run before any read, so that the file writer is flushed and closed.
 * forEachLine then replays the lines from memory or from the file into a LineHandler, and
 * getStrings, getOutput and the write methods all build on it. A return code of zero means
 * success.
 */
package com.alvilia.imogen.builder.command;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.LineHandler;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.util.XmlLineList;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;

public class CommandResult
	implements LineWriter 
{
	/**
	 * Shared instance with code 0 and an empty in-memory list.
	 */
	public static final CommandResult OK = new CommandResult(0);

	/**
	 * Only one store is active at a time: output while lines stay in memory, or writer plus
	 * tempFile after spilling, at which point output becomes null.
	 */
	private XmlLineList output;
	private PrintWriter writer;
	private File tempFile;

	private int returnCode;

	/**
	 * Counts stored lines in either mode; forEachLine reads exactly this many lines back from the
	 * file.
	 */
	private int numLines;

	public CommandResult(final int returnCode) {
		this(returnCode, null);
	}

	public CommandResult(final int returnCode, final String line) {
		this(new XmlLineList(), returnCode);
		if (line != null) {
			add(line);
		}
	}

	/**
	 * Records each stack frame as one line; the exception message itself is not added.
	 */
	public CommandResult(final Exception e, final int returnCode) {
		this(returnCode);
		StackTraceElement[] stackTrace = e.getStackTrace();
		for (int i = 0, stackTraceLength = stackTrace.length; i < stackTraceLength; i++) {
			StackTraceElement element = stackTrace[i];
			add(element.toString());
		}
	}

	/**
	 * Starts at -1, so failed() is true until setReturnCode is called.
	 */
	public CommandResult() {
		this(new XmlLineList(), -1);
	}

	public CommandResult(final XmlLineList output, final int returnCode) {
		this.output = output;
		this.returnCode = returnCode;
		numLines = output == null ? 0 : output.size();
	}

	public void add(final String line) {
		// An empty line is dropped only while nothing is stored yet, so leading blank lines are
		// skipped but blank lines after content are kept.
		if (line.length() == 0 && numLines == 0) {
			return;
		}
		if (output != null) {
			output.add(line);
			// The 101st line triggers the spill: openFile copies all 101 lines to the temp file,
			// and later lines go straight to writer.
			if (output.size() > 100) {
				openFile();
				output = null;
			}
		} else {
			writer.println(line);
		}
		numLines++;
	}

	public void closeOutput() {
		if (output != null) {
			// In memory, a list that reports isBlank is discarded and the count reset to zero. In
			// file mode the writer is flushed and closed, which makes the file readable by
			// forEachLine.
			if (output.isBlank()) {
				output.clear();
				numLines = 0;
			}
		} else if (writer != null) {
			writer.flush();
			IoUtils.closeQuietly(writer);
			writer = null;
		}
	}

	private String describeCode() {
		if (returnCode == 0) {
			return "Success";
		} else {
			return "Error Code " + returnCode;
		}
	}

	public boolean failed() {
		return returnCode != 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			IoUtils.closeQuietly(writer);
			if (tempFile != null) {
				tempFile.delete();
			}
		} finally {
			super.finalize();
		}
	}

	public void forEachLine(final LineHandler handler) {
		if (output != null) {
			for (String s : output) {
				handler.handleLine(s);
			}
		} else if (writer != null) {
			// Reading while the writer is still open is rejected, because lines not yet flushed
			// could be missing.
			throw new BuildException("forEachLine run on unclosed output");
		} else {
			LineNumberReader reader = null;
			try {
				reader = getReader();
				// A file with fewer than numLines lines raises EOFException, which is rethrown
				// wrapped in a RuntimeException.
				for (int i = 0; i < numLines; i++) {
					String str = reader.readLine();
					if (str == null) {
						throw new EOFException("Premature end of file: Expected " + numLines + ", found " + i);
					}
					handler.handleLine(str);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				IoUtils.closeQuietly(reader);
			}
		}
	}

	/**
	 * Call closeOutput() before this!
	 */
	public String getOutput() {
		return getStrings().toString();
	}

	private LineNumberReader getReader() {
		try {
			return new LineNumberReader(new FileReader(tempFile));
		} catch (FileNotFoundException e) {
			throw new BuildException(e.toString());
		}
	}

	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * Call closeOutput() before this!
	 */
	public XmlLineList getStrings() {
		// In memory this returns the live list itself, not a copy. In file mode a fresh list is
		// filled from the file.
		if (output != null) {
			return output;
		} else {
			final XmlLineList copy = new XmlLineList();
			forEachLine(new ListCollector(this, copy));
			return copy;
		}
	}

	public boolean isOutputEmpty() {
		return numLines == 0;
	}

	private void openFile() {
		try {
			tempFile = File.createTempFile("imogen.", ".tty");
			// The file is removed at JVM exit, or earlier by finalize.
			tempFile.deleteOnExit();
			writer = new PrintWriter(new FileWriter(tempFile));
			if (output != null) {
				for (String line : output) {
					writer.println(line);
				}
				output = null;
			}
		} catch (IOException e) {
			IoUtils.closeQuietly(writer);
			e.printStackTrace();
			throw new BuildException(e.toString());
		}
	}

	public void setReturnCode(final int returnCode) {
		this.returnCode = returnCode;
	}

	@Override
	public String toString() {
		if (numLines == 0) {
			return describeCode();
		} else if (output != null) {
			return '{' + describeCode() + ':' + output.join(";") + '}';
		} else {
			// In file mode only the line count is shown, not the contents.
			return '{' + describeCode() + ':' + numLines + " lines of TTY}";
		}
	}

	public boolean wasTrivialError() {
		// Three specific return codes count as trivial; every other code, including 0, gives
		// false.
		if (returnCode == 2005 || returnCode == -1234 || returnCode == 1001) {
			return true;
		} else {
			return false;
		}
	}

	public void writeOutput(final PrintStream stream) {
		if (!isOutputEmpty()) {
			forEachLine(new PrintStreamWriter(this, stream));
			stream.flush();
		}
	}

	public void writeOutput(final Logger2 sink) {
		if (!isOutputEmpty()) {
			forEachLine(new OutputLineForwarder(this, sink));
		}
	}

	public void writeError(final Logger2 errorSink) {
		if (!isOutputEmpty()) {
			forEachLine(new ErrorLineForwarder(this, errorSink));
		}
	}

	public void writeOutput(final LineWriter sink) {
		if (!isOutputEmpty()) {
			forEachLine(new CommandResultForwarder(this, sink));
		}
	}

	public void write(final PrintStream stream) {
		if (!isOutputEmpty()) {
			forEachLine(new PrintStreamDumper(this, stream));
		}
	}

	public int getNumLines() {
		return numLines;
	}

	public void writeLine(final String line) {
		add(line);
	}

	/**
	 * Returns null once the output has spilled to the file.
	 */
	public XmlLineList getSoFar() {
		return output;
	}
}
