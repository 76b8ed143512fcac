package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.command.FileLineWriter;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.builder.socket.InputSocket;
import com.alvilia.imogen.builder.socket.SocketFileWriter;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.scanners.ArgumentsScanner;
import com.alvilia.imogen.scanners.ErrorScanner;
import com.alvilia.imogen.scanners.ErrorScanners;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Collection;

/**
 * One external command with its arguments, output pipe, failure policy and scanner names; it is
 * built from XML, copied with values resolved, or read back from an input socket.
 */
public class Command implements Constructible, Browsable, Serializable
	{
	/** Default character set name for command output. */
	private static final String defaultCharset=Charset.defaultCharset().name();

	/**
	 * The command to be called.
	 */
	private String							command;

	/**
	 * Any arguments that need to be passed to the command.
	 */
	private String							arguments;

	/**
	 * Name of the arguments scanner
	 */
	private String							argumentsScanner;

	/**
	 * Name of the error scanner
	 */
	private String							errorScanner;

	/**
	 * A filename into which the STDOUT of the command is piped.
	 */
	private String							pipe;

	/**
	 * Ignore any failures from this command and continue execution
	 * of the job?
	 */
	private boolean							ignoreFail;

	/**
	 * True if the output of this command should be discarded.
	 */
	private boolean							silent;

	/**
	 * Number of lines to skip off the start of any error logging
	 */
	private int								skipLines;

	/** Character set used for command output. */
	private String charset;

	/**
	 * Force sending of the command, from the "send" attribute.
	 */
	private boolean							forceSend;



	/**
	 * Every string field starts empty rather than null, so the length checks in toString,
	 * printCommand and openPipe never see null from this constructor.
	 */
	public Command()
		{
		arguments="";
		argumentsScanner="";
		errorScanner="";
		command="";
		ignoreFail=false;
		pipe="";
		silent=false;
		skipLines=0;
		charset=Charset.defaultCharset().name();
		forceSend=false;
		}



	/**
	 * Each string field is resolved through the parser in the "job" scope; the booleans and the
	 * skip count are copied as they stand.
	 */
	public Command(DocumentParser parser, Command source) throws LocatedException
		{
		command=parser.resolveValue("job", source.command);
		argumentsScanner=parser.resolveValue("job", source.argumentsScanner);
		arguments=parser.resolveValue("job", source.arguments);
		pipe=parser.resolveValue("job", source.pipe);
		ignoreFail=source.ignoreFail;
		silent=source.silent;
		errorScanner=parser.resolveValue("job", source.errorScanner);
		skipLines=source.skipLines;
		charset=parser.resolveValue("job",source.charset);
		forceSend=source.forceSend;
		}

	/**
	 * Construct a command by deserialising state
	 */
	public Command(InputSocket input)
		{
		// Fields are read in the exact order writeSettings writes them. Charset and forceSend are
		// not in the stream, so they take the platform default and false.
		command=input.readString();
		arguments=input.readString();
		pipe=input.readString();
		ignoreFail=input.readBoolean();
		silent=input.readBoolean();
		errorScanner=input.readString();
		skipLines=input.readInt();
		charset=defaultCharset;
		forceSend=false;
		}

	/**
	 * Construct a command from command and argument
	 * @param cmd Command to be run
	 * @param args Command-line parameters
	 */
	public Command(String cmd, String args)
		{
		// this() runs first so charset and the other fields get their defaults before cmd and args
		// overwrite two of them.
		this();
		command=cmd;
		arguments=args;
		}

	/**
	 * Create a command from the contents of an XML parser.
	 * @param xmlLines Lines of XML text
	 */
	public Command(XmlLineList xmlLines)
		{
		command=xmlLines.getTagBody("command").normalize();
		arguments=xmlLines.getTagBody("arguments").normalize();
		argumentsScanner=xmlLines.getTagBody("scanner").normalize();
		pipe=xmlLines.getTagBody("pipe").normalize();
		// Only the text "true", in any case, sets the flag; an empty body or any other text gives
		// false.
		ignoreFail=xmlLines.getTagBody("ignorefail").normalize().equalsIgnoreCase("true");
		silent=xmlLines.getTagBody("silent").normalize().equalsIgnoreCase("true");

		// Can have attributes too
		XmlLineList errorsBody=new XmlLineList();
		XmlLineList errorsAttributes=new XmlLineList();
		// The <errors> body becomes the scanner name and its attributes supply the skip count.
		xmlLines.splitAtTag("errors", errorsBody, errorsAttributes);
		errorScanner=errorsBody.normalize();
		String skip=errorsAttributes.getAttribute("skip");
		// A missing skip attribute means 0; a non-numeric value throws NumberFormatException.
		skipLines=skip.length()==0 ? 0 : Integer.parseInt(skip);

		// Command output character set.
		charset=xmlLines.getTagBody("charset").normalize();
		if (charset.length()==0)
			{
			// Fall back to the platform default.
			charset=Charset.defaultCharset().name();
			}

		// Replace any doubled backslashes and slashes with single ones
		command=command.replace("\\\\", "\\");
		command=command.replace("//", "/");
		}



	public void browse(BuildManager manager, Collection list)
		{
		list.add("Executable: "+command);
		list.add("Arguments: "+arguments);
		list.add("Pipe: "+pipe);
		list.add("Skip Lines: "+skipLines);
		list.add("Ignore Fail: "+ignoreFail);
		list.add("Silent: "+silent);
		list.add("Error Scanner: "+errorScanner);
		list.add("Argument Scanner: "+argumentsScanner);
		list.add("Character Set: "+charset);
		list.add("Force Send: "+forceSend);
		}



	public final String getArguments()
		{
		return arguments;
		}



	public final ArgumentsScanner getArgumentsScanner() throws BuildRuleException
		{
		// The lookup is by name and may throw BuildRuleException.
		return ArgumentsScanner.find(argumentsScanner);
		}



	public final ErrorScanner getErrorScanner()
		{
		return ErrorScanners.instance().find(errorScanner);
		}



	/**
	 * Reveal the command to be used.
	 * @return A String containing the command text
	 */
	public final String getCommand()
		{
		return command;
		}



	/**
	 * Get how many lines to skip at start of any error logging
	 * @return Integer describing how many lines to skip
	 */
	public final int getSkipLines()
		{
		return skipLines;
		}



	/**
	 * Get if this command is to be ignored on failure.
	 * @return True if failures are ignored
	 */
	public final boolean isIgnoreFail()
		{
		return ignoreFail;
		}



	/**
	 * Get if this command is to be hidden.
	 * @return True if command is hidden
	 */
	public final boolean isSilent()
		{
		return silent;
		}

	/**
	 * Set the arguments that are to be passed to this command when it is executed.
	 * Use with care...
	 * @param value Extra arguments
	 */
	public final void setArguments(String value)
		{
		arguments=value;
		}


	/**
	 * Return the string representation of the command. Used for the build log.
	 *
	 * @return A String describing this command.
	 */
	@Override
	public String toString()
		{
		StringBuilder sb=new StringBuilder(32);
		// Only the command is quoted. For example, command cc, arguments "-c x.c" and pipe out.txt
		// give "cc" -c x.c >out.txt.
		sb.append('"').append(command).append("\" ").append(arguments);
		if (pipe.length() > 0)
			{
			sb.append(" >").append(pipe);
			}
		return sb.toString();
		}



	/**
	 * Return if this command is completely contained within
	 * a given directory.
	 * @param folder Folder in which command should be
	 * @return True if contained in given path.
	 */
	public final boolean isContainedIn(String folder)
		{
		if (command.indexOf('%')!=-1)
			{
			// Commands containing macros are not treated as contained
			return false;
			}

		// Condition 1. Command is absolute full path
		if (FileUtil.isRelative(command))
			{
			// Not an absolute path
			return false;
			}

		// Condition 2. Normal path does not begin with ..
		String fullPath=FileUtil.normalize(folder+command);
		// A normalised path that starts with .. climbs out of the folder, so it is not contained.
		if (fullPath.startsWith("..")==true)
			{
			return false;
			}

		// Got a candidate
		return true;
		}



	/**
	 * Write the executable settings to an output socket.
	 * @param output Output socket for results
	 * @param buildfile Build file to make relative to, or null for no decoration
	 */
	public final void writeSettings(SocketFileWriter output, BuildFile buildfile)
		{
		//
		// Decorate the file name
		//
		String edited=command;
		// With a build file, the command text is replaced entirely by its path under the
		// %(IMOGEN_WORKSPACE) macro; with null the command is sent unchanged.
		if (buildfile!=null)
			{
			edited="%(IMOGEN_WORKSPACE)/"+buildfile.getFullPath();
			}
		// The order here must match the InputSocket constructor. The arguments scanner, charset
		// and forceSend are not written.
		output.writeString(edited);
		output.writeString(arguments);
		output.writeString(pipe);
		output.writeBoolean(ignoreFail);
		output.writeBoolean(silent);
		output.writeString(errorScanner);
		output.writeInt(skipLines);
		}



	/**
	 * Print out the command line that could be used to invoke this command.
	 *
	 * @param pw Where to print out.
	 */
	public final void printCommand(PrintWriter pw)
		{
		// Unlike toString, the command is unquoted, and a space is added only when there are
		// arguments.
		pw.print(command);
		if (arguments.length() > 0)
			{
			pw.print(' ');
			pw.print(arguments);
			}
		if (pipe.length() > 0)
			{
			pw.print(" >");
			pw.print(pipe);
			}
		pw.println();
		}



	/**
	 * Open any output pipe that might be necessary for the output
	 * of this command.
	 *
	 * @param workspace Execution context used to resolve the pipe path
	 *
	 * @param defaultOut Default location of output
	 *
	 * @return New LineWriter with which to attach to output or possibly
	 * 		   NULL_WRITER if the command is silent.
	 *
	 * @throws IOException If we can't open the output file for some reason.
	 */
	public final LineWriter openPipe(com.alvilia.imogen.exec.Workspace workspace, LineWriter defaultOut) throws IOException
		{
		// If silent is enabled the file default becomes NULL
		LineWriter defaultWriter=defaultOut;
		// When silent, any pipe writer is chained onto NULL_WRITER instead of defaultOut.
		if (silent==true)
			{
			defaultWriter=LineWriter.NULL_WRITER;
			}

		// Look for a match for relative or absolute paths
		String requestedFile=pipe;
		if (requestedFile.length() > 0)
			{
			try
				{
				// Make sure we resolve any path name that we find
				defaultWriter=new FileLineWriter(new File(workspace.resolve(requestedFile)), defaultWriter);
				}
			catch (IOException e)
				{
				// The failure is always reported on the caller's defaultOut, even for a silent
				// command, and is then rethrown.
				defaultOut.writeLine("Failed to pipe output to "+requestedFile+": "+e.toString());
				throw e;
				}
			}

		return defaultWriter;
		}



	/**
	 * Close any connected input.
	 *
	 * @param lineWriter LineWriter to be closed
	 *
	 * @see #openPipe
	 */
	public static void closePipe(LineWriter lineWriter)
		{
		// Only file writers created by openPipe are closed; defaultOut and NULL_WRITER are
		// returned untouched.
		if (lineWriter instanceof FileLineWriter)
			{
			((FileLineWriter)lineWriter).close();
			}
		}



	/**
	 * Set the command property.
	 */
	public final void setCommand(String command)
		{
		this.command=command;
		}



	/**
	 * Set the name of the argument scanner to use.
	 */
	public final void setArgumentsScanner(String argumentsScanner)
		{
		this.argumentsScanner=argumentsScanner;
		}



	/**
	 * Set the number of lines to skip at start of any error log.
	 */
	public final void setSkipLines(int skip)
		{
		this.skipLines=skip;
		}



	/**
	 * Set the name of the error scanner to be used.
	 */
	public final void setErrorScanner(String errorScanner)
		{
		this.errorScanner=errorScanner;
		}

	/**
	 * Retrieve name of the character set used for command output.
	 * @return the name of the character set
	 */
	public final String getCharset()
		{
		return this.charset;
		}

	/**
	 * @return the forceSend
	 */
	public final boolean isForceSend()
		{
		return this.forceSend;
		}

	@Override
	public void construct(DocumentParser parser, Object object, XmlElement element) throws LocatedException
		{
		XmlElement comEl=element.getChild("command");
		this.command=comEl.getText();
		String send=comEl.getAttribute("send", "false");
		// The send attribute is resolved first and must equal "true" exactly, with case
		// significant, unlike ignorefail and silent.
		forceSend=parser.resolveValue(null, send).equals("true");
		this.arguments=element.getChild("arguments").getText();
		this.argumentsScanner=element.getChildText("scanner", "");
		this.pipe=element.getChildText("pipe", "");
		this.ignoreFail=element.getChildText("ignorefail", "").equalsIgnoreCase("true");
		this.silent=element.getChildText("silent", "").equalsIgnoreCase("true");
		this.charset=element.getChildText("charset", defaultCharset);

		XmlElement errors=element.findChild("errors", null);
		this.errorScanner=errors==null ? "" : errors.getText();
		// The skip count is evaluated as an integer expression. When there is no <errors> child,
		// the scanner is empty and the count is 0.
		this.skipLines=errors==null ? 0 : parser.evaluateInt(errors.getAttribute("skip", "0"));
		// This collapses slashes the same way as the XmlLineList constructor.
		this.command=this.command.replace("\\\\", "\\");
		this.command=this.command.replace("//", "/");
		}
	}
