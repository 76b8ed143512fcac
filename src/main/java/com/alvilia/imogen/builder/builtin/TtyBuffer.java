/*
 * Collects the lines of a command's terminal output together with an error code. Lines stay in
 * memory until the list grows past 100; then all of them move to a temporary file and later lines
 * are written there. Once spilled, flush must close the file writer before forEachLine, getLines
 * or printTo read the lines back, and no line may be added after that flush. lineCount counts
 * every stored line in either mode and tells the readers how many to expect.
 */
package com.alvilia.imogen.builder.builtin;

import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.builder.Logger2;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.StreamUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;

public final class TtyBuffer implements LineWriter
{
    /**
     * Shared instance with error code 0 and no lines.
     */
    public static final TtyBuffer SUCCESS = new TtyBuffer(0);
    private XmlLineList lines;
    private int errorCode;
    private File tempFile;
    private PrintWriter writer;
    private int lineCount;

    public TtyBuffer()
    {
        // The error code stays -1 until setErrorCode is called.
        this(new XmlLineList(), -1);
    }

    /**
     * Only the exception's stack frames become lines, one each; its message is not recorded.
     */
    public TtyBuffer(final Exception exception, final int errorCode)
    {
        // Log the stack trace
        this(errorCode);
        for (final StackTraceElement ste : exception.getStackTrace())
        {
            this.addLine(ste.toString());
        }
    }

    public TtyBuffer(final int errorCode)
    {
        this(errorCode, null);
    }

    public TtyBuffer(final int errorCode, final String msg)
    {
        this(new XmlLineList(), errorCode);
        if (msg != null)
        {
            this.addLine(msg);
        }
    }

    private TtyBuffer(final XmlLineList buf, final int errorCode)
    {
        this.lines = buf;
        this.errorCode = errorCode;
        this.lineCount = buf.size();
    }

    public final void addLine(final String lineArg)
    {
        // Skip leading blank lines
        if (lineArg.length() == 0 && this.lineCount == 0)
        {
            return;
        }

        if (this.lines != null)
        {
            this.lines.add(lineArg);
            // Past 100 lines, move the buffered lines into a temp file
            if (this.lines.size() > 100)
            {
                // The 101st line triggers the move: the file receives all 101 lines, lines becomes
                // null, and lineCount reaches 101 below.
                try
                {
                    this.tempFile = File.createTempFile("imogen.", ".tty");
                    this.tempFile.deleteOnExit();
                    this.writer = new PrintWriter(new FileWriter(this.tempFile));
                    if (this.lines != null)
                    {
                        for (final String s : this.lines)
                        {
                            this.writer.println(s);
                        }
                        this.lines = null;
                    }
                }
                catch (final IOException ex)
                {
                    StreamUtils.closeQuietly(this.writer);
                    ex.printStackTrace();
                    // Failure to create or open the file surfaces as BuildException.
                    throw new BuildException(ex.toString());
                }
                this.lines = null;
            }
        }
        else
        {
            // Spilled mode; the writer must still be open, that is, flush has not run yet.
            this.writer.println(lineArg);
        }
        lineCount++;
    }

    /**
     * In memory, a list that reports itself blank is emptied and its count reset; after a spill,
     * the writer is flushed and closed, which forEachLine requires.
     */
    public final void flush()
    {
        if (this.lines != null)
        {
            if (this.lines.isBlank())
            {
                this.lines.clear();
                this.lineCount = 0;
            }
        }
        else if (this.writer != null)
        {
            this.writer.flush();
            StreamUtils.closeQuietly(this.writer);
            this.writer = null;
        }
    }

    private String describeStatus()
    {
        if (this.errorCode == 0)
        {
            return "Success";
        }
        return "Error Code " + this.errorCode;
    }

    public final boolean failed()
    {
        if (this.errorCode != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Closes the writer and deletes the temp file when the buffer is collected.
     */
    @Override
    protected final void finalize() throws Throwable
    {
        try
        {
            StreamUtils.closeQuietly(this.writer);
            if (this.tempFile != null)
            {
                this.tempFile.delete();
            }
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * Feeds every line to the sink in order, from memory or by rereading exactly lineCount lines
     * from the temp file; I/O errors, including a file with fewer lines, come out as
     * RuntimeException.
     */
    public final void forEachLine(final Logger2 sink)
    {
        if (this.lines != null)
        {
            for (final String s : this.lines)
            {
                sink.log(s);
            }
            return;
        }
        if (this.writer != null)
        {
            throw new BuildException("forEachLine run on unclosed output");
        }
        LineNumberReader reader = null;
        try
        {
            reader = openReader();
            String s;
            for (int i = 0; i < this.lineCount; i++)
            {
                if ((s = reader.readLine()) == null)
                {
                    throw new EOFException("Premature end of file: Expected " + this.lineCount + ", found " + i);
                }
                sink.log(s);
            }
        }
        catch (final IOException ex)
        {
            throw new RuntimeException(ex);
        }
        finally
        {
            StreamUtils.closeQuietly(reader);
        }
    }

    private LineNumberReader openReader()
    {
        try
        {
            return new LineNumberReader(new FileReader(this.tempFile));
        }
        catch (final FileNotFoundException ex)
        {
            throw new BuildException(ex.toString());
        }
    }

    public final int getErrorCode()
    {
        return this.errorCode;
    }

    public final XmlLineList getLines()
    {
        // In memory this returns the live list, not a copy; after a spill it returns a new list
        // read from the file.
        if (this.lines != null)
        {
            return this.lines;
        }

        final XmlLineList result = new XmlLineList();
        forEachLine(new LinesCollector(this, result));
        return result;
    }

    public final boolean isEmpty()
    {
        return this.lineCount == 0;
    }

    public final void setErrorCode(final int errorCode)
    {
        this.errorCode = errorCode;
    }

    @Override
    public final String toString()
    {
        if (this.lineCount == 0)
        {
            return describeStatus();
        }
        if (this.lines != null)
        {
            // Example: error code 2 with lines "a" and "b" gives "{Error Code 2:a;b}".
            return "{" + describeStatus() + ":" + this.lines.join(";") + "}";
        }
        else
        {
            return "{" + describeStatus() + ":" + lineCount + " lines of TTY}";
        }
    }

    /**
     * CommandRunner returns 1001 for a cancelled run and -1234 for its I/O failures.
     */
    public final boolean isAborted()
    {
        return this.errorCode == 2005
                || this.errorCode == -1234
                || this.errorCode == 1001;
    }

    public final void printTo(final PrintStream stream)
    {
        if (!isEmpty())
        {
            forEachLine(new PrintStreamSink(this, stream));
            stream.flush();
        }
    }

    public final int getLineCount()
    {
        return lineCount;
    }

    public final void writeLine(final String line)
    {
        this.addLine(line);
    }

    /**
     * Unlike getLines, returns null once the lines have moved to the temp file.
     */
    public final XmlLineList getLineList()
    {
        return this.lines;
    }
}
