package com.alvilia.imogen;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.builtin.LogSink;
import com.alvilia.imogen.builder.builtin.TeeOutput;
import com.alvilia.imogen.builder.net.ChannelWriter;
import com.alvilia.imogen.builder.net.SocketFileReader;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.BuildException;
import com.alvilia.imogen.paths.PathExpander;
import com.alvilia.imogen.scanners.ArgumentsScanner;
import com.alvilia.imogen.scanners.ErrorScanner;
import com.alvilia.imogen.scanners.ErrorScanners;

import java.io.File;
import java.util.Collection;

/**
 * A tool, represented by a command line to be executed in some project context.
 * In its simplest form, this consists of the executable, and arguments.
 */
public class Tool
	implements
		Constructible,
		Browsable,
		java.io.Serializable
{

	/**
	 * Every string field defaults to empty in the no-arg constructor, because toString,
	 * printCommand and redirect call length() on arguments and pipe.
	 */
	private String arguments;
	private String command;
	private String scanner;
	private boolean ignoreFail;
	private String pipe;
	private boolean silent;
	private int skipLines;
	private String errorScanner;
	private String charset;
	private boolean forceSend;

	/**
	 * Construct a Tool.
	 */
	public Tool()
	{
		super();
		this.arguments = "";
		this.command = "";
		this.scanner = "";
		this.ignoreFail = false;
		this.pipe = "";
		this.silent = false;
		this.errorScanner = "";
		this.skipLines = 0;
		this.charset = java.nio.charset.Charset.defaultCharset().name();
		forceSend = false;
	}

	/**
	 * Captured once when the class loads. The socket constructor and construct() fall back to this
	 * value, while the no-arg constructor queries the platform again.
	 */
	private static final String defaultCharset =
		java.nio.charset.Charset.defaultCharset().name();

	/**
	 * Construct a Tool.
	 *
	 * @param reader	the reader to get the fields (in same order as write())
	 */
	public Tool (SocketFileReader reader)
	{
		// Fields are read in exactly the order write() sends them: command, arguments, pipe,
		// ignoreFail, silent, errorScanner, skipLines. Charset and forceSend are not transmitted,
		// so they take local defaults.
		this.command = reader.readString();
		this.arguments = reader.readString();
		this.pipe = reader.readString();
		this.ignoreFail = reader.readBoolean();
		this.silent = reader.readBoolean();
		this.errorScanner = reader.readString();
		this.skipLines = reader.readInt();
		this.charset = defaultCharset;
		forceSend = false;
	}

	/**
	 * Construct a Tool by expanding values relative to the specified job.
	 *
	 * @param parser	our parser
	 * @param v			the tool to expand
	 *
	 * @throws LocatedException if there is an error expanding the tool.
	 */
	public Tool (XmlProcessor parser, Tool v)
		throws LocatedException
	{
		// Every string field is expanded against the "job" variables; the flags and skipLines are
		// copied unchanged.
		this.command	  = parser.expandVariables("job", v.command);
		this.scanner	  = parser.expandVariables("job", v.scanner);
		this.arguments	  = parser.expandVariables("job", v.arguments);
		this.pipe		  = parser.expandVariables("job", v.pipe);
		this.ignoreFail	  = v.ignoreFail;
		this.silent		  = v.silent;
		this.errorScanner = parser.expandVariables("job", v.errorScanner);
		this.skipLines	  = v.skipLines;
		this.charset	  = parser.expandVariables("job", v.charset);
		this.forceSend	  = v.forceSend;
	}

	/**
	 * Construct a Tool.
	 *
	 * @param command   the command to be executed
	 * @param arguments the arguments to be passed to <code>command</code>
	 */
	public Tool(String command, String arguments)
	{
		this();
		this.command = command;
		this.arguments = arguments;
	}

	/**
	 * Construct a tool from configuration data
	 *
	 * @param config the configuration data
	 */
	public Tool(StringList config)
	{
		this.command		= config.child("command").text();
		this.arguments		= config.child("arguments").text();
		this.scanner		= config.child("scanner").text();
		this.pipe			= config.child("pipe").text();
		// Anything other than a case-insensitive "true" gives false.
		this.ignoreFail		= config.child("ignorefail").text().equalsIgnoreCase("true");
		this.silent			= config.child("silent").text().equalsIgnoreCase("true");
		StringList error	= new StringList();
		StringList skip		= new StringList();
		// The errors child supplies both the error scanner name (its text) and the skip attribute.
		config.splitChild("errors", error, skip);
		this.errorScanner	= error.text();
		String skipStr		= skip.attribute("skip");
		// An empty skip attribute means 0; a non-numeric one throws NumberFormatException.
		this.skipLines		= skipStr.length() == 0 ? 0 : Integer.parseInt(skipStr);
		this.charset		= config.child("charset").text();
		if (this.charset.length() == 0)
		{
			this.charset	= java.nio.charset.Charset.defaultCharset().name();
		}

		// Strip double backslashes to single backslashes, and double slashes to single slashes.
		this.command		= this.command.replace("\\\\", "\\");
		// Each replace is a single non-overlapping pass, so longer runs only shrink by pairs, e.g.
		// "a///b" becomes "a//b".
		this.command		= this.command.replace("//", "/");
	}

    @Override
	public void browse(BuildSession session, Collection nodes)
    {
		nodes.add("Executable: " + this.command);
		nodes.add("Arguments: " + this.arguments);
		nodes.add("Pipe: " + this.pipe);
		nodes.add("Skip Lines: " + this.skipLines);
		nodes.add("Ignore Fail: " + this.ignoreFail);
		nodes.add("Silent: " + this.silent);
		nodes.add("Error Scanner: " + this.errorScanner);
		nodes.add("Argument Scanner: " + this.scanner);
		nodes.add("Character Set: " + this.charset);
		nodes.add("Force Send: " + this.forceSend);
    }

	/**
	 * Gets arguments.
	 *
	 * @return the arguments
	 */
	public final String getArguments()
	{
		return this.arguments;
	}


	/**
     * Get arguments scanner.
     *
	 * @return the arguments scanner
	 */
	public final ArgumentsScanner getArgumentsScanner() throws BuildException
	{
		return ArgumentsScanner.find(scanner);
	}


	/**
     * Get error scanner.
     *
     * @return the error scanner
	 */
	public final ErrorScanner getErrorScanner()
	{
		return ErrorScanners.instance().find(errorScanner);
	}


	/**
     * Get command.
     *
     * @return the command
	 */
	public final String getCommand()
	{
		return this.command;
	}


	/**
     * get skip lines.
     *
     * @return the skip lines
	 */
	public final int getSkipLines()
	{
		return this.skipLines;
	}


	/**
     * Should exit code be ignored?
     *
     * @return is ignore fail?
	 */
	public final boolean isIgnoreFail()
	{
		return this.ignoreFail;
	}


	/**
     * Should stdout be silenced.
     *
     * @return is silent?
	 */
	public final boolean isSilent()
	{
		return this.silent;
	}


	/**
     * Set arguments
     *
     * @param args the new value.
	 */
	public final void setArguments(
		String	args
	)
	{
		this.arguments = args;
	}


    @Override
	public String toString()
	{
		StringBuilder buff = new StringBuilder(32);
		// The command is always quoted, e.g. command cc, arguments "-c x.c" and pipe out.log give
		// "cc" -c x.c >out.log.
		buff.append('"').append(this.command).append("\" ").append(this.arguments);

		if (this.pipe.length() > 0)
		{
			buff.append(" >").append(this.pipe);
		}

		return buff.toString();
	}


	/**
	 * Determine whether the command is a relative path without variables that,
	 * appended to the given path, stays within it.
	 *
	 * @param fileName the path the command is appended to
	 * @return <code>true</code> if the command is a valid relative file, or <code>false</code> if
	 * not
	 */
	public final boolean isValidFile(
		String	fileName
	)
	{
		// A '%' marks a variable that is not yet expanded, so the command cannot be checked as a
		// file.
		if (command.indexOf('%') != -1)
		{
			return false;
		}

		if (!PathUtils.isRelative(command))
		{
			return false;
		}

		// fileName is joined without a separator, so it is expected to end with one. For example,
		// "tools/" + "../../x" normalizes to a path starting with "..", which is rejected.
		String	realName = PathUtils.normalizePath(fileName + command);

		return !realName.startsWith("..");
	}


	/**
	 * Write out a tool
	 * @param writer			the writer for the socket
	 * @param replacementPath	a replacement path for the tool, or null to use the command
	 */
	public final void write(ChannelWriter writer, Resource replacementPath)
	{
		// Field order must match Tool(SocketFileReader). A replacement is sent as a path under the
		// %(IMOGEN_WORKSPACE) variable, not as this.command.
		writer.writeString(replacementPath != null ? "%(IMOGEN_WORKSPACE)/" + replacementPath.getFullName() : this.command);
		writer.writeString(this.arguments);
		writer.writeString(this.pipe);
		writer.writeBoolean(this.ignoreFail);
		writer.writeBoolean(this.silent);
		writer.writeString(this.errorScanner);
		writer.writeInt(this.skipLines);
	}


	/**
	 * Print a command. 
	 * @param writer			the print writer
	 */
	public final void printCommand(java.io.PrintWriter writer)
	{
		writer.print(this.command);
		if (this.arguments.length() > 0)
		{
			writer.print(' ');
			writer.print(this.arguments);
		}
		
		if (this.pipe.length() > 0)
		{
			writer.print(" >");
			writer.print(this.pipe);
		}
		
		writer.println();
	}


	/**
	 * Returns the sink for the tool's output, silenced and/or teed to the pipe file
	 * as configured.
	 */
	public final LogSink redirect(
		PathExpander	filter,
		LogSink	output
	)
		throws java.io.IOException
	{
		// Silent only drops the normal sink. The tee wraps the already-silenced sink, so a pipe
		// file still receives all output.
		LogSink	redirected = this.silent ? LogSink.NULL : output;
		if (this.pipe.length() > 0)
		{
			try
			{
				redirected = new TeeOutput(
					new File(filter.expand(this.pipe)),
					redirected
				);
			}
			catch (java.io.IOException e)
			{
				// Reported on the original sink even when silent, then rethrown to the caller.
				output.error("Failed to pipe output to " + this.pipe + ": " + e.toString());
				throw e;
			}
		}

		return redirected;
	}


	/**
	 * Closes a sink if it is a tee-output
	 */
	public static void closeSink(LogSink sink)
	{
		// Only a TeeOutput made by redirect() is closed here; any other sink belongs to the caller
		// and stays open.
		if (sink instanceof TeeOutput)
		{
			((TeeOutput)sink).close();
		}
	}


	/**
	 * Sets the tool command.
	 */
	public final void setCommand(
		String	command
	)
	{
		this.command = command;
	}


	/**
	 * Sets the scanner.
	 */
	public final void setArgumentsScanner(
		String	scanner
	)
	{
		this.scanner = scanner;
	}


	/**
	 * Sets the number of lines to skip.
	 */
	public final void setSkipLines(
		int	lines
	)
	{
		this.skipLines = lines;
	}


	/**
	 * Sets the error scanner.
	 */
	public final void setErrorScanner(
		String	scanner
	)
	{
		this.errorScanner = scanner;
	}


	/**
	 * Returns the character set name.
	 *
	 * @return the character set name
	 */
	public final String getCharset()
	{
		return charset;
	}


	/**
	 * Should we force transmission of the command?
	 *
	 * @return force send flag
	 */
	public final boolean isForceSend()
	{
		return forceSend;
	}

    /**
     * Missing optional children fall back to empty strings, the platform charset, no error scanner
     * and no skipped lines.
     */
    public void construct(XmlProcessor parser, Object context, XmlElement element) throws LocatedException 
    {
		// Get the command
		XmlElement	commandElement	= element.getChild("command");
		this.command 				= commandElement.getText();
		// The evaluated send attribute must be exactly "true" (case-sensitive), unlike ignorefail
		// and silent, which ignore case.
		this.forceSend				= parser.evaluate(commandElement.getAttribute("send", "false")).equals("true");
		
		// Get the arguments.
		this.arguments				= element.getChild("arguments").getText();
		
		// Get the scanner
		this.scanner				= element.getChildText("scanner", "");
		
		// Get the pipe
		this.pipe					= element.getChildText("pipe", "");
		
		// Set ignore fail flag
		this.ignoreFail				= element.getChildText("ignorefail", "").equalsIgnoreCase("true");
		
		// Set silent flag
		this.silent					= element.getChildText("silent", "").equalsIgnoreCase("true");
		
		// Get the character set
		this.charset				= element.getChildText("charset", defaultCharset);
		
		// Get errors element
		XmlElement	errors			= element.findChild("errors", null);
		// Without an errors element there is no error scanner and skipLines is 0.
		this.errorScanner			= errors == null ? "" : errors.getText();
		this.skipLines				= errors == null ? 0 : errors.getIntAttribute("skip", 0);	
		
		// Strip double backslashes to single backslashes, and double slashes to single slashes.
		this.command 				= this.command.replace("\\\\", "\\");
		this.command 				= this.command.replace("//", "/");
    }

}
