/*
 * Each BuiltinCommand binds a command name to a public static builtin_<name> method found by
 * reflection. The constructor probes that method once with null arguments so it writes its syntax
 * and description lines. Later, run either splits the argument string into quote-stripped tokens
 * or passes it whole, and invoke hands the context, tokens and sink to the method and returns its
 * int result. The static methods do shell-like file work (copy, move, delete, create, touch,
 * existence checks, print, echo), report through the LogSink and return 0 or a numeric error code.
 * cd changes the ExecutionContext's working directory; cp and the extended rm resolve paths
 * against that directory, and the other commands resolve through context.resolvePath. Commands
 * sort by name.
 */
package com.alvilia.imogen.builder.builtin;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.errors.WrappedBuildException;
import com.alvilia.imogen.execution.ExecutionContext;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.utils.WildcardFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

public class BuiltinCommand implements Comparable
{
	/**
	 * The reflected handler; it has to be static, since invoke passes null as the target object.
	 */
	private Method method;
	private String name;
	/**
	 * When true, run hands the whole argument string to the method as one element instead of
	 * splitting it.
	 */
	private boolean rawArgs;
	
	/** Set by builtin_* methods when queried. */
	String syntax;
	/** Set by builtin_* methods when queried. */
	String description;
	
	BuiltinCommand(final String command, final boolean rawArgs)
	{
		this.name = command;
		this.rawArgs = rawArgs;
		
		// getMethods returns only public methods, so a non-public builtin_ method is never found
		// and the constructor throws; the loop stops at the first match, e.g. command "cp" binds
		// builtin_cp.
		for (Method m : BuiltinCommand.class.getMethods())
		{
			if (m.getName().equals("builtin_" + command))
			{
				method = m;
				break;
			}
		}
		
		if (method == null)
			throw new WrappedBuildException("Couldn't find built in command " + command);
		
		// Invoking with null arguments makes the command report its syntax and description.
		invoke(null, null, new HelpRecorder(this));
		
		// Both fields must be filled by the probe above; a builtin_ method whose null-argument
		// branch does not supply both is rejected here.
		if (syntax == null)
			throw new WrappedBuildException("Syntax not defined for built in command " + command);
		
		if (description == null)
			throw new WrappedBuildException("Description not defined for built in command " + command);
	}

	final int run(ExecutionContext context, String arguments, LogSink output)
	{
		String[] args;
		if (!rawArgs)
		{
			// Split the user arguments and strip all quote marks off each of them.
			args = StringList.parse(arguments).toArray();
			// replaceAll removes every double quote, including ones inside a token, so a token
			// a"b"c becomes abc.
			for ( int argNum = 0; argNum < args.length; argNum++ )
			{
				// Tidy up by removing quotes.
				args[argNum] = args[argNum].replaceAll("\"","");
			}
		}
		else
		{
			// In raw mode the method gets one element with quotes and spacing kept, e.g. arguments
			// x "y z" arrive as that single string.
			args = new String[] { arguments };
		}
		
		return invoke(context, args, output);
	}

	private int invoke(ExecutionContext context, String[] args, LogSink output)
	{
		Object[] invokeArgs = { context, args, output };
		
		try
		{
			// The int cast unboxes the Integer returned by Method.invoke;
			// InvocationTargetException wraps whatever the builtin itself throws, such as the
			// IOException declared by builtin_print, and that reaches the caller inside a
			// RuntimeException like the other two reflection failures.
			return (int)method.invoke(null, invokeArgs);
		}
		catch (IllegalArgumentException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Copy a file or directory from one place to another, overwriting existing files.
	 * 
	 * @param context Execution context for the command invocation.
	 * @param args User command arguments.
	 * @param output Output accumulator.
	 * 
	 * @return Zero on success else an error code.
	 */
	public static int builtin_cp(ExecutionContext context, String[] args, LogSink output)
	{
		// The null-argument branch answers the constructor's probe; every builtin_ method writes
		// its syntax line first and its description line second, then returns 0.
		if (args == null)
		{
			output.write("<source> <destination>");
			output.write("Copies a file, overwriting the destination if it exists.");
			return 0;
		}
		
		/// This is the minimum number of arguments a copy command must have.
		final int MIN_ARGS_ALLOWED = 2;

		// Check the argument list is valid and complain if not.
		if ( args.length < MIN_ARGS_ALLOWED )
		{
			// 2003 marks bad arguments here and in the other commands.
			output.write("Wrong number of arguments to builtin cp (" + new StringList(args).join(",") + "), should be <from> <to> [switches]");
			return 2003;
		}

		// Is the thing we are copying from a directory or a file?
		boolean isDir = false;
		File sourceFile = new File(PathUtils.resolvePath(context.getWorkingDirectory(),args[0]));
		// The source is resolved against the working directory; a path that is neither an existing
		// directory nor an existing file fails with 2001 before anything is written.
		if ( sourceFile.exists() && sourceFile.isDirectory() )
		{
			isDir = true;
		}
		else if ( sourceFile.exists() && sourceFile.isFile() )
		{
			isDir = false;
		}
		else
		{
			output.write("Cannot copy '" + args[0] + "': No such file or directory");
			return 2001;
		}

		int returnCode = 0;

		if ( isDir == false )
		{
			// This is a simple file copy.
			
			String d = PathUtils.resolvePath(context.getWorkingDirectory(), args[1]);
			
			try
			{
				// The directory from directoryWithSlash(d) is created before the copy; if that
				// fails, 2002 is returned and no copy is attempted.
				PathUtils.createDirectories(PathUtils.directoryWithSlash(d));
			}
			catch (IOException e)
			{
				output.write("Failed to copy '" + args[0] + "' to '" + args[1] + "': " + e.toString());
				return 2002;
			}
			
			// The success line is written only when copyFile returns 0; otherwise copyFile has
			// already written its own error and its code is returned.
			if ( ( returnCode = copyFile(sourceFile,new File(d),output) ) == 0 )
				output.write("'" + args[1] + "' copied");
		}
		else
		{
			// This is a directory copy so we need to do all this bit here.

			boolean recursive		= false;
			boolean copyEmptyDirs	= false;
			boolean deleteExisting	= false;

			// Handle the arguments properly and complain if they are messed up.
			String usedSwitches = "";

			// The DirectoryCopier collects the switch settings; recursion stays off unless /s
			// appears.
			DirectoryCopier F = new DirectoryCopier();
			F.setRecursive(false);

			// Switches start at index 2, after source and destination; this loop runs only for a
			// directory source, so extra arguments to a file copy are not checked.
			for (int argNum = 2; argNum < args.length; argNum++ )
			{

				String v = args[argNum];
				
				// Only the first four characters select a switch, so pattern switches carry their
				// pattern after the prefix; a short switch must match exactly, e.g. "/sx" is not
				// cut, matches nothing and fails as invalid.
				if ( args[argNum].length() > 4 )
					v = v.substring(0,4);
				
				boolean validArg = true;

				if ( v.compareToIgnoreCase( "/s" ) == 0 )
				{
					recursive = true;
					F.setRecursive(true);
				}

				else if ( v.compareToIgnoreCase( "/e" ) == 0 )
				{
					copyEmptyDirs = true;
				}

				else if ( v.compareToIgnoreCase( "/q" ) == 0 )
				{
					deleteExisting = true;
				}

				else if ( v.compareToIgnoreCase( "/iw:" ) == 0 )
				{
					// Fail if another wildcard switch already specified.
					int wskw = F.getWildcardMode();
					// getWildcardMode stays zero until /iw: or /ew: sets it, so a second such
					// switch fails with 2003, e.g. "/iw:a /ew:b" stops at "/ew:b".
					if (wskw != 0) {
						output.write("Cannot copy directory '" + args[0] + "': Must not specify more than one wildcard switch per copy command.");
						return 2003;
					}
					
					wskw |= 5;
					F.setWildcardMode(wskw);
					
					// The pattern is everything from index 3, so the colon stays in it:
					// "/iw:*.txt" passes ":*.txt".
					String w = args[argNum].substring(3, args[argNum].length());
					F.addPattern(w, 5, true);
				}

				else if ( v.compareToIgnoreCase( "/ew:" ) == 0 )
				{
					// Fail if another wildcard switch already specified.
					int wskw = F.getWildcardMode();
					if (wskw != 0) {
						output.write("Cannot copy directory '" + args[0] + "': Must not specify more than one wildcard switch per copy command.");
						return 2003;
					}
					
					wskw |= 6;
					F.setWildcardMode(wskw);
					String w = args[argNum].substring(3, args[argNum].length());
					F.addPattern(w, 6, true);
					
				}

				else if ( v.compareToIgnoreCase( "/ie:" ) == 0 )
				{
					String w = args[argNum].substring(3, args[argNum].length());
					F.addPattern(w, 1, false);
				}

				else if ( v.compareToIgnoreCase( "/ee:" ) == 0 )
				{
					String w = args[argNum].substring(3, args[argNum].length());
					F.addPattern(w, 2, false);
				}

				else if ( v.compareToIgnoreCase( "/iec" ) == 0 )
				{
					// The four-letter forms drop the whole prefix: "/iec*.txt" passes "*.txt",
					// with the same kind number as /ie: but true as the last argument instead of
					// false.
					String w = args[argNum].substring(4, args[argNum].length());
					F.addPattern(w, 1, true);
				}

				else if ( v.compareToIgnoreCase( "/eec" ) == 0 )
				{
					String w = args[argNum].substring(4, args[argNum].length());
					F.addPattern(w, 2, true);
				}

				else if ( v.compareToIgnoreCase( "/ip:" ) == 0 )
				{
					String w = args[argNum].substring(3, args[argNum].length());
					F.addPattern(w, 3, false);
				}

				else if ( v.compareToIgnoreCase( "/ep:" ) == 0 )
				{
					String w = args[argNum].substring(3, args[argNum].length());
					F.addPattern(w, 4, false);
				}

				else if ( v.compareToIgnoreCase( "/ipc" ) == 0 )
				{
					String w = args[argNum].substring(4, args[argNum].length());
					F.addPattern(w, 3, true);
				}

				else if ( v.compareToIgnoreCase( "/epc" ) == 0 )
				{
					String w = args[argNum].substring(4, args[argNum].length());
					F.addPattern(w, 4, true);
				}

				else
				{
					validArg = false;
				}

				// Any unrecognised switch ends the command with 2003 before anything is copied.
				if ( validArg == false )
				{
					output.write("Cannot copy directory '" + args[0] + "': Invalid switch '" + v + "'");
					return 2003;
				}

				// Maintain a record of which switches have already been supplied.
				usedSwitches = usedSwitches + v + " ";
			}

			// Output error if both /s and /e where both specified.
			if ( recursive == true && copyEmptyDirs == true )
			{
				// These combination checks run only after every switch is read, so switch order
				// does not matter; /s together with /e fails with 2003.
				output.write("Cannot copy directory '" + args[0] + "': Must not specify /s and /e concurrently.");
				return 2003;
			}

			// Error if /e and wildcard switches specified.
			if ( copyEmptyDirs != false && F.getWildcardMode() != 0 )
			{
				output.write("Cannot copy directory '" + args[0] + "': Must not specify wildcard switch with /e concurrently.");
				return 2003;
			}
			
			// Perform the copies here.
			String source = PathUtils.resolvePath(context.getWorkingDirectory(), args[0]);
			File sourceDir = new File(source);
			String dest = PathUtils.resolvePath(context.getWorkingDirectory(), args[1]);
			File destDir = new File(dest);

			// If only empty directories are being copied, unsurprisingly we only copy directories.
			if ( copyEmptyDirs == true )
			{
				// /e copies only directories, otherwise the full copy runs; in both calls the last
				// argument is true unless /q was given.
				returnCode = F.copyDirectories(sourceDir,destDir,output,!deleteExisting);
			}
			else
			{
				returnCode = F.copy(sourceDir,destDir,output,!deleteExisting);
			}
		}

		return returnCode;
	}

	/**
	 * Copy a file to another, returning an error code if destination is not writable.
	 * 
	 * @param sourcePath The path to the source file.
	 * @param destPath The path to the destination file.
	 * 
	 * @return Zero on success, error code on failure.
	 */
	public static int copyFile(File sourcePath, File destPath, LogSink output)
	{
		int RETRY_COUNT = 5;
		
		// A read-only existing destination is rejected with 2002 before any channel is opened.
		if (destPath.exists() && !destPath.canWrite())
		{
			output.write("Failed to copy '" + sourcePath + "' to '" + destPath + "': File is not writable (read only?)");
			return 2002;
		}
		
		FileChannel in = null; // Stream in.
		FileChannel out = null; // Stream out.
		
		try
		{
			if (!destPath.exists())
			{
				// If the destination's directory does not exist, createNewFile throws IOException,
				// which the outer catch turns into 4001.
				destPath.createNewFile();
			}
			
            // On an InternalError during the transfer, run the GC, wait a bit and retry the channel operation.
			int count = RETRY_COUNT;
			// Only InternalError is retried, up to five attempts; after the fifth failure the
			// error is written and 666 returned, while an IOException from opening or transferring
			// is not retried and returns 4001.
			do
			{
				boolean retry = false;
                
				try
				{
					in = new FileInputStream(sourcePath).getChannel();
					out = new FileOutputStream(destPath).getChannel();
                    
					// FileOutputStream truncates the destination on open, so each attempt rewrites
					// it from the start with in.size() bytes read from position 0.
					out.transferFrom(in, 0, in.size());
				}
				catch (InternalError err)
				{
					try
					{
						System.gc();
						Thread.sleep(10);
					}
					catch (InterruptedException e) { e.printStackTrace(); }
					count--;
					if (count == 0)
					{
						output.write("Failed to copy '" + sourcePath + "' to '" + destPath + "': " + err.toString());
						return 666;
					}
					retry = true;
				}
				finally
				{
					// Both channels are closed after every attempt, whether it succeeded or not.
					StreamUtils.closeQuietly(in);
					StreamUtils.closeQuietly(out);
				}
				if (!retry) break;
				// Clearing the references means that if reopening fails on the next attempt, its
				// finally block does not close the previous attempt's channels again.
				out = null;
				in = null;
			} while (count > 0);
			
		}
		catch (IOException ex)
		{
			output.write("Failed to copy '" + sourcePath + "' to '" + destPath + "': " + ex.getMessage());
			return 4001;
		}
		
		return 0;
	}
	
	public static int builtin_cd(ExecutionContext context, String[] args, LogSink output)
	{
		if (args == null)
		{
			output.write("[<path>]");
			output.write("Changes directory to that specified or (if no arguments are given) prints the current absolute working directory to standard output.");
			return 0;
		}
		
		// With no arguments it writes what context.resolvePath returns for "." and leaves the
		// working directory unchanged.
		if (args.length == 0)
		{
			// Print working directory to stdout.

			output.write(context.resolvePath("."));
			return 0;
		}
		
		File dir = new File(context.resolvePath(args[0]));
		
		if (!dir.exists())
		{
			output.write("Directory " + dir + " not found");
			return 2001;
		}
		else if (!dir.isDirectory())
		{
			output.write(dir + " is not a directory");
			return 2001;
		}
		
		// The absolute form is stored, so a relative argument such as ../x never leaves a relative
		// working directory behind.
		context.setWorkingDirectory(dir.getAbsolutePath());
		
		return 0;
	}

	public static int builtin_echo(ExecutionContext context, String[] args, LogSink output)
	{
		if (args == null)
		{
			output.write("<message>");
			output.write("Prints a message to standard output (may be redirected by <pipe>).");
			return 0;
		}
		
		StringBuilder concat = new StringBuilder(200);
		// Tokens are joined by single spaces: ["a", "b"] writes "a b", and an empty array writes
		// an empty string.
		for (String arg : args)
		{
			if (concat.length() > 0)
				concat.append(' ');
			concat.append(arg);
		}
		output.write(concat.toString());
		return 0;
	}
	
	public static int builtin_echoinclude(ExecutionContext context, String[] args, LogSink output)
	{
		if (args == null)
		{
			output.write("<filename> [<filename>]+");
			output.write("Prints '#include \"filename\"' to standard output for each argument on the command-line (may be redirected by <pipe>).");
			return 0;
		}
		
		if (args.length == 0)
		{
			output.write("No arguments to builtin echoinclude");
			return 2003;
		}
		
		// One line per argument: foo.h becomes #include "foo.h".
		for (String arg : args)
			output.write("#include \"" + arg + "\"");
		
		return 0;
	}
	
	public static int builtin_echoln(ExecutionContext context, String[] args, LogSink output)
	{
		if (args == null)
		{
			output.write("<line> [<line>]+");
			output.write("Prints each argument on the command line as a separate line to standard output (may be redirected by <pipe>).");
			return 0;
		}
		
		// One line per argument; with no arguments nothing is written and 0 is still returned.
		for (String message : args)
			output.write(message);
		
		return 0;
	}
	
	public static int builtin_mkdir(ExecutionContext context, String[] args, LogSink output)
	{
		if (args == null)
		{
			output.write("<directory>");
			output.write("Creates the named directory, including any necessary but nonexistent parent directories.");
			return 0;
		}
		
		if (args.length != 1)
		{
			output.write("Wrong number of arguments to builtin mkdir (" + new StringList(args).join(",") + "), should be <path>");
			return 2003;
		}
		
		try
		{
			PathUtils.createDirectories(context.resolvePath(args[0]));
		}
		catch (IOException e)
		{
			output.write(e.getMessage());
			return 2002;
		}
		return 0;
	}
	
	public static int builtin_mv(ExecutionContext context, String[] args, LogSink output)
	{
		if (args == null)
		{
			output.write("<source> <destination>");
			output.write("Moves (renames) a file.");
			return 0;
		}
		
		if ( args.length != 2 )
		{
			output.write("Wrong number of arguments to builtin mv (" + args.length + ")");
			return 2003;
		}
		
		String d = context.resolvePath(args[1]);
		
		File dest = new File(d);
		
		// Have to delete destination file or rename will fail.
		if ( dest.exists() )
		{
			// An existing destination is deleted first; if that fails, 2002 is returned and the
			// source is left as it was.
			if ( !dest.delete() )
			{
				output.write("Failed to move '" + args[0] + "' to '" + args[1] + "': Could not delete existing destination file");
				return 2002;
			}
		}
		else
		{
			// A new destination gets the directory from directoryWithSlash created first, as in
			// cp.
			try
			{
				PathUtils.createDirectories(PathUtils.directoryWithSlash(d));
			}
			catch (IOException e)
			{
				output.write("Failed to move '" + args[0] + "' to '" + args[1] + "': " + e.toString());
				return 2002;
			}
		}
		
		File src = new File(context.resolvePath(args[0]));
		
		// renameTo reports failure by returning false rather than throwing, so that case maps to
		// 2004.
		if (!src.renameTo(dest))
		{
			output.write("Failed to move '" + args[0] + "' to '" + args[1] + "': The operation failed");
			return 2004;
		}
		
		return 0;
	}
	
	public static int builtin_rm(ExecutionContext context, String[] args, LogSink output)
	{
		if (args == null)
		{
			output.write("[< file>|<pattern>|/w:[pattern list]|/q|/e");
			output.write("Deletes a file or files (if a wildcard '*' is used).");
			return 0;
		}
		
		// One argument means a plain or wildcard delete; two to four mean a directory path
		// followed by up to three switches.
		if ((args.length < 1) || (args.length > 4))
		{
			output.write("Wrong number of args to builtin rm (" + args.length + ")");
			return 2003;
		}
		
		// Normal deletion of all files specified.
		if ( args.length == 1 )
		{
			String pathName = args[0];
			
			// Without '*' exactly one file is deleted, and removeFile's code is returned as is.
			if (!pathName.contains("*"))
			{
				return removeFile(new File(context.resolvePath(pathName)),output);
			}
			else
			{
				// With '*' the argument is split by directoryWithSlash and baseName: the base name
				// becomes the filter and the directory part is listed.
				File singleDir = new File(context.resolvePath(PathUtils.directoryWithSlash(pathName)));
				WildcardFilter pattern = new WildcardFilter(PathUtils.baseName(pathName));
				
				// Read contents of directory
				File[] files = singleDir.listFiles(pattern);
				int rc = 0;
				
				// listFiles returns null when the directory does not exist or cannot be read,
				// reported here as 2001.
				if (files != null)
				{
					for (File entry : files)
					{
						// Only regular files are deleted and matching subdirectories are skipped;
						// a failure does not stop the loop, and rc ends as the code of the last
						// failure, or 0.
						if (entry.isFile())
						{
							int result = removeFile(entry,output);
							if (result != 0)
								rc = result;
							else
								output.write("Deleting file '" + entry.getAbsolutePath() + "'");
						}
					}
				}
				else
				{
					output.write(singleDir + " was not found");
					rc = 2001; 
				}
				
				return rc;
			}
		}
		// Handle case that prompt or readonly or extended arguments are specified.
		else
		{
			DirectoryCleaner F = new DirectoryCleaner();
			// Handle the arguments properly and complain if they are messed up.
			String usedSwitches = "";
			
			boolean deleteExtended = false;
			boolean deleteExisting	= false;
			
			for (int argNum = 1; argNum < args.length; argNum++ )
			{
				String v = args[argNum];
				
				// Extended switches are picked by their first two characters; /w carries its
				// pattern list after them, e.g. "/w*.tmp" passes "*.tmp".
				if ( args[argNum].length() > 2 )
					v = v.substring(0,2);

				boolean validArg = true;
				
				if ( v.compareToIgnoreCase( "/w" ) == 0 )
				{
					F.addPatterns(args[argNum].substring(2,args[argNum].length()));
				}
				
				else if ( v.compareToIgnoreCase( "/e" ) == 0 )
				{
					deleteExtended = true;
				}
				
				else if ( v.compareToIgnoreCase( "/q" ) == 0 )
				{
					deleteExisting = true;
				}
							
				else
				{
					validArg = false;
				}
				
				if ( validArg == false )
				{
					output.write("Cannot copy directory '" + args[0] + "': Invalid switch '" + v + "'");
					return 2003;
				}
				
				// Maintain a record of which switches have already been supplied.
				usedSwitches = usedSwitches + v + " ";
			}
			
			// /q turns verbose output off; /e switches on extended mode.
			F.setVerbose(!deleteExisting);
			F.setExtended(deleteExtended);
			
			// Perform the deletes here.
			String path = PathUtils.resolvePath(context.getWorkingDirectory(),args[0]);
			File targetDir = new File(path);
			// The first argument must be an existing directory; otherwise 2 is returned and
			// nothing is deleted.
			if (targetDir.isDirectory())
			{
				return F.delete(targetDir,output);
			}
			else
			{
				output.write("Error: Cannot delete files from '" + args[0] + "' since is not a directory.");
				return 2;
			}
		}
	}
	
	public static int builtin_rmdir(ExecutionContext context, String[] args, LogSink output)
	{
		if (args == null)
		{
			output.write("<directory>");
			output.write("Recursively deletes a directory and all its contents.");
			return 0;
		}

		if ( args.length != 1 )
		{
			output.write("Wrong number of arguments to builtin rmdir (" + new StringList(args).join(",") + "), should be <path>");
			return 2003;
		}

		File dir = new File(context.resolvePath(args[0]));
		
		if (PathUtils.deleteRecursively(dir))
		{
			return 0;
		}
		else
		{
			output.write("Failed to delete " + dir.getName());
			return 0;
		}
	}
	
	public static int builtin_sleep(ExecutionContext context, String[] args, LogSink output)
	{
		if (args == null)
		{
			output.write("<milliseconds>");
			output.write("Pauses for the specified time (useful for debugging race conditions).");
			return 0;
		}
		
		if ( args.length != 1 )
		{
			output.write("Wrong number of arguments to builtin sleep (" + args.length + ")");
			return 2003;
		}
		
		try
		{
			// Integer.parseInt accepts an optional sign; a negative value makes Thread.sleep throw
			// IllegalArgumentException, which is not caught here and reaches run's caller wrapped
			// in a RuntimeException by invoke.
			Thread.sleep(Integer.parseInt(args[0]));
		}
		catch (NumberFormatException e)
		{
			output.write("Invalid arguments to builtin sleep (" + args[0] + " is not a decimal integer)");
			return 2003;
		}
		catch (InterruptedException e)
		{
			// Execution does not halt on an interrupted exception.
		}
			
		return 0;
	}
	
	public static int builtin_touch(ExecutionContext context, String[] args, LogSink output)
	{
		if (args == null)
		{
			output.write("< file>");
			output.write("Set the timestamp of the specified file, creating a zero length file if it does not exist.");
			return 0;
		}
		
		if ( args.length != 1 )
		{
			output.write("Wrong number of arguments to builtin touch (" + new StringList(args).join(",") + "), should be <filename>");
			return 2003;
		}
		
		File file = new File(context.resolvePath(args[0]));
		
		// An existing file only gets its modification time set to now; a missing file is created
		// with zero length.
		if ( file.exists() )
		{
			file.setLastModified(System.currentTimeMillis());
		}
		else
		{
			try
			{
				// This creates a new ZERO LENGTH file.
				file.createNewFile();
			}
			catch (IOException e)
			{
				output.write("Error creating touch file " + file.getName());
				return 2002;
			}
		}
		
		return 0;
	}
	
	public static int builtin_fileexists(ExecutionContext context, String[] args, LogSink output)
	{
		return builtin_dirfileexists(context, args, output, true);
	}

	public static int builtin_direxists(ExecutionContext context, String[] args, LogSink output)
	{
		return builtin_dirfileexists(context, args, output, false);
	}

	/**
	 * The flag selects the variant: true tests isFile and false tests isDirectory, and it also
	 * picks the names used in help and error text.
	 */
	public static int builtin_dirfileexists(ExecutionContext context, String[] args, LogSink output, boolean fileOrDir )
	{
		String type = null;
		String command = null;
		
		if ( fileOrDir == true )
		{
			type = "file";
			command = "fileexists";
		}
		else
		{
			type = "directory";
			command = "direxists";
		}
		
		if (args == null)
		{
			output.write("<" + type + ">");
			output.write("Returns a non-zero result if the " + type + "does not exist.");
			return 0;
		}
		
		// One path plus at most two switches.
		if ( args.length < 1 || args.length > 3 )
		{
			output.write("Wrong number of arguments to builtin " + command + " (" + new StringList(args).join(",") + "), should be <filename> [/n] [/e\"error message\"]");
			return 2003;
		}
		
		// Handle the arguments properly and complain if they are messed up.
		boolean notSpecified		= false;
		String errorMessage		= "";
		
		// /n inverts the test; /e<text> stores the text to write after a failed check, e.g. "/eNo
		// config" stores "No config", and a later /e replaces an earlier one.
		for (int argNum = 1; argNum < args.length; argNum++ )
		{
			String v = args[argNum];

			// $$ This can be improved by rewinding in the event that the string doesn't put a '/n' there
			// tricky to do this with the way our substring works and the way a for loop works.

			if ( args[argNum].length() > 2 )
				v = v.substring(0,2);

			boolean validArg = true;

			if ( v.compareToIgnoreCase( "/n" ) == 0 )
			{
				notSpecified = true;
			}

			else if ( v.compareToIgnoreCase( "/e" ) == 0 )
			{
				String N = args[argNum];
				errorMessage = N.substring(2,N.length());
			}
			else
			{
				validArg = false;
			}

			if ( validArg == false )
			{
				output.write("Invalid argument to builtin " + command + " :" + v);
				return 2003;
			}
		}

		// Perform the check here.
		File doesExist = new File(context.resolvePath(args[0]));
		
		boolean exists = doesExist.exists();
		boolean match;
		
		String filPath = "'" + doesExist.getAbsolutePath() + "'";
		
		boolean used;
		
		if ( fileOrDir == true )
		{
			used = doesExist.isFile();
		}
		else
		{
			used = doesExist.isDirectory();
		}
		
		// A path that exists as the wrong kind fails with 2 even when /n is given.
		if ( exists && !used )
		{
			output.write("Error: " + filPath + " is not a " + type);
			return 2;
		}

		// Without /n an existing path returns 0; with /n a missing path returns 0, while an
		// existing one writes the "exists" error and returns 2.
		match = exists;

		if (notSpecified)
			match = !match;

		if ( match )
		{
			return 0;
		}

		if ( exists == false )
			output.write("Error: " + filPath + " " + type + " does not exist");
		else
			output.write("Error: " + filPath + " " + type + " exists");
		
		if ( "" != errorMessage )
			output.write(errorMessage);
		
		return 2;
	}
	
	public static int builtin_print(ExecutionContext context, String[] args, LogSink output) throws IOException
	{
		if (args == null)
		{
			output.write("< file>");
			output.write("Print the contents of the file to standard output.");
			return 0;
		}
		if ( args.length != 1 )
		{
			output.write("Wrong number of arguments to builtin print (" +  new StringList(args).join(",") + "), should be <filename>");
			return 2003;
		}
		
		File file = new File(context.resolvePath(args[0]));
		
		// A missing file returns 2001; an IOException while reading is not caught and propagates
		// out.
		if (!file.exists())
		{
			output.write( file + " does not exist");
			return 2001;
		}
		
		FileReader fileReader = null;
		LineNumberReader lineReader = null;
		
		try
		{
			fileReader = new FileReader(file);
			lineReader = new LineNumberReader(fileReader);
			
			String line;
			// Each line is written separately, without its line terminator.
			while ( (line = lineReader.readLine()) != null )
			{
				output.write(line);
			}
		}
		finally
		{
			// Closing the LineNumberReader also closes the FileReader under it, so whichever close
			// comes second has nothing left to close.
			StreamUtils.closeQuietly(fileReader);
			StreamUtils.closeQuietly(lineReader);
		}
		
		return 0;
	}
	
	/**
	 * Attempt to remove a file, and return error code on failure.
	 * 
	 * @param filePath File to remove.
	 * 
	 * @return Zero on success, error code on failure.
	 */
	public static int removeFile(File filePath, LogSink output)
	{
		// A missing file returns 2001 without attempting the delete.
		if (filePath.exists())
		{
			if ( filePath.delete() )
			{
				return 0;
			}
			else
			{
				// canWrite only chooses the message here; both branches return 2002.
				if ( filePath.canWrite() == false )
				{
					output.write("Failed to remove '" + filePath.getName() + "': The file may be read-only");
					return 2002;
				}
				else
				{
					output.write("Failed to remove '" + filePath.getName() + "': The file may be in use");
					return 2002;
				}
			}
		}
		else
		{
			output.write("Cannot remove '" + filePath.getName() + "': No such file or directory");
			return 2001;
		}
	}

	public final String getSyntax()
	{
		return syntax;
	}

	public final String getDescription()
	{
		return description;
	}

	public final String getName()
	{
		return name;
	}

	/**
	 * Orders commands by name with case-sensitive String.compareTo, so sorted collections list
	 * them alphabetically; passing anything but a BuiltinCommand throws ClassCastException from
	 * the cast.
	 */
	public int compareTo(Object o)
	{
		BuiltinCommand that = (BuiltinCommand)o;
		BuiltinCommand other = this;
		return other.name.compareTo(that.name);
	}
}
