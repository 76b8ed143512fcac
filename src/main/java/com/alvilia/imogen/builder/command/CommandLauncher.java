/*
 * Runs one Command in a Workspace and returns an exit code, either as an in-process builtin found
 * by name or as an external process. For an external command, launch resolves the executable,
 * builds argv, starts the process and hands it to the inherited execute. emitLine filters, scans
 * and counts each output line into the writer that launch chose. stop may run on another thread:
 * it kills the process and then waits on completionSignal, which launch releases once execute has
 * returned. On Windows, one exit code starts a recursive walk of the executable's imports to name
 * the libraries that could not be found.
 */
package com.alvilia.imogen.builder.command;

import com.alvilia.imogen.Command;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.error.WrappedIOException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.exec.Environment;
import com.alvilia.imogen.exec.OutputPump;
import com.alvilia.imogen.exec.Priority;
import com.alvilia.imogen.exec.ProcessConfig;
import com.alvilia.imogen.exec.RunningProcess;
import com.alvilia.imogen.exec.Workspace;
import com.alvilia.imogen.scanners.ErrorScanner;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.arch.win32.Win32API;
import com.alvilia.imogen.utils.pe.PeFile;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;
import com.alvilia.util.Formats;
import com.alvilia.util.SortedArrayMap;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Semaphore;

public class CommandLauncher extends OutputPump {

	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(CommandLauncher.class);

	/**
	 * Maps each builtin name to its BuiltinCommand; filled once by the static initializer and only
	 * read afterwards.
	 */
	private static SortedArrayMap builtins;

    /**
     * Starts with no permits; launch releases one after each external run, and stop blocks on it
     * so it returns only after launch has left execute.
     */
    private final Semaphore completionSignal = new Semaphore(0);

	private int exitCode;
	private boolean aborted;
	private String commandLine;
	private ErrorScanner errorScanner;
	/**
	 * Workspace of the current launch; emitLine reads its base and project directories, and the
	 * DLL walk uses it to locate libraries.
	 */
	private Workspace launchContext;

	private LineWriter outputWriter;
	/**
	 * Counts lines actually written by emitLine, across launches; launch compares it before and
	 * after a run to tell whether the process printed anything.
	 */
	private int lineCount;

	/**
	 * Lines still to drop from the start of the output before any line is scanned or counted.
	 */
	private int skipLines;
	private boolean scanErrors;


	static {
		String[] names = new String[] {
			"cd",
			"cp",
			"mv",
			"rm",
			"mkdir",
			"rmdir",
			"touch",
			"echo",
			"echoln",
			"echoinclude",
			"sleep",
			"print",
			"fileexists",
			"direxists",
			"crash",
			"xslt"
		};

		builtins = new SortedArrayMap(names.length);

		for (int i=0; i < names.length; i++){
			String s = names[i];
			// The second argument is true only for "echo".
			builtins.insertEntry(s, new BuiltinCommand(s, s.equals("echo")));
		}
	}


	public CommandLauncher(String description) {
    	super(description);
    }


	/**
	 * Same as the full launch, with inherited priority and no echo of the command.
	 */
	public final int launch(Workspace workspace, Command command, boolean removePagination, long timeout, LineWriter outputWriter) {
	    return launch(workspace, command, removePagination, timeout, outputWriter, Priority.Inherit);
	}


    /**
     * Same as the full launch, without echoing the command.
     */
    public final int launch(Workspace workspace, Command command, boolean removePagination, long timeout, LineWriter outputWriter, Priority priority) {
    	return launch(workspace, command, removePagination, timeout, outputWriter, priority, false);
    }


	/**
	 * Returns the builtin's or process's code. 3002 means the pipe could not be opened, and 3001
	 * covers launch problems: a missing working directory or one that is a file, a missing
	 * executable, a failed start, or a DLL linkage problem. 666 marks internal errors, 1001 a run
	 * ended by stop, and -1234 an IOException other than WrappedIOException escaping the launch
	 * block. Once opened, the pipe is closed in the outer finally on every path.
	 */
	public final int launch(Workspace workspace, Command command, boolean removePagination, long timeout, LineWriter outputWriter, Priority priority, boolean echoLine) {
		this.launchContext = workspace;

		InputStream stdout  = null;
		OutputStream stdin = null;


		LineWriter lineWriter;
		try {
			// Builtin and process output goes to this writer, while most of launch's own error
			// messages go straight to outputWriter.
			lineWriter = command.openPipe(workspace, outputWriter);
		} catch (IOException e) {
		    if (!command.isSilent()) {
		        outputWriter.writeLine("Error redirecting : " + e.toString() + "/" + e.getMessage());
		    }
		    return 3002;
		}

		try {
			errorScanner = command.getErrorScanner();
			// removePagination is stored as scanErrors and reaches only the error scanner, as its
			// last argument.
			this.scanErrors = removePagination;
			skipLines = command.getSkipLines();

			this.outputWriter = lineWriter;

			try {
				Environment environment = workspace.getEnvironment();
				// Both command and arguments have workspace references expanded; the command is
				// also unquoted, so builtin lookup and executable search see the bare name.
				String commandPath = environment.expandReferences(command.getCommand());
				commandPath = XmlLineList.unquote(commandPath);
				String args    = environment.expandReferences(command.getArguments());
				commandLine = commandPath + " " + args;

				File currentPath = new File(workspace.getCurrentDir());

				if (!currentPath.exists()) {
				    outputWriter.writeLine("Error launching '" + commandPath + "': The working directory '" + currentPath.getAbsolutePath() + "' does not exist.");
				    return 3001;
				} else if (currentPath.isFile()) {
				    outputWriter.writeLine("Error launching '" + commandPath + "': The working directory '" + currentPath.getAbsolutePath() + "' is a file.");
				    return 3001;
				}

				// Lookup is by exact name, so only an unqualified builtin name selects a builtin;
				// anything else is searched for as an executable.
				BuiltinCommand builtin = (BuiltinCommand) builtins.lookup(commandPath);

				if (builtin != null) {
					//run builtin
					try {
					    if (echoLine) {
					        outputWriter.writeLine("[CP:LAUNCH] " + command);
					    }
						// Builtins run on the calling thread and are given neither the timeout nor
						// the priority.
						exitCode = builtin.execute(workspace, args, lineWriter);

						// ignoreFail turns the builtin's code into 0, but a thrown exception skips
						// this and still yields 666.
						if (command.isIgnoreFail()) {
							exitCode = 0;
						}
					} catch (Throwable e) {
						outputWriter.writeLine("builtin_" + command.getCommand() + ": Internal error: " + e.toString());
						LOG.error("Internal error executing " + commandLine, e);
						exitCode = 666;
					}

					return exitCode;
				}

				try {
					String executablePath = workspace.findExecutable(commandPath);
					File commandFile = new File(executablePath);
					String commandName;

					if (!commandFile.exists()) {
					    outputWriter.writeLine("Error launching '" + commandPath + "': Couldn't find executable.");
					    return 3001;
					} else if (!commandFile.isFile()) {
					    outputWriter.writeLine("Error launching '" + commandPath + "': Is not a file.");
					    return 3001;
					}

					// argv[0] is the base name of the resolved path, not the full path; e.g. args
					// -c "a b" give argv {name, "-c", "a b"}.
					commandName = FileUtil.baseName(executablePath);
					// Arguments are split on whitespace outside double quotes, and the quotes are
					// dropped, so a quoted argument that contains spaces stays one argv entry.
					XmlLineList tokens = XmlLineList.parseArgs(args);
					String[] argv = new String[tokens.size() + 1];
					int argIndex = 0;

					argv[argIndex] = commandName;
					argIndex++;

					for (String token : tokens) {
						// Also strips any double quote left inside a token.
						argv[argIndex] = token.replace("\"", "");
						argIndex++;
					}

					ProcessConfig config = new ProcessConfig();
					config.setCommand(argv);
					config.setEnvironment(environment);
					config.setDirectory(currentPath);
					config.setPriority(priority);

					// Reset before the start so that only a stop during this run marks it aborted;
					// draining removes a permit left by an earlier run, which would otherwise let
					// stop return before this run ends.
					this.aborted = false;
					completionSignal.drainPermits();

					try {
						// process is the inherited field that stop reads, so it must be set before
						// execute runs.
						process = config.start();
						stdout = process.getInputStream();
						stdin = process.getOutputStream();
					} catch (IOException e) {
						throw new WrappedIOException(e);
					}

					if (echoLine) {
					    outputWriter.writeLine("[CP:LAUNCH] " + command);
					}

					// Snapshot for the no-output check below.
					int currentLines = this.lineCount;
					try {
						// Charset.forName throws an unchecked exception for an unknown charset
						// name; it reaches the outer Throwable handler and gives 666, after the
						// finally below destroys the process.
						exitCode = execute(argv[0], process, timeout, Charset.forName(command.getCharset()));
					} finally {
						// stop may already have cleared the field, hence the local copy and null
						// check; releasing the permit afterwards lets a waiting stop return.
						RunningProcess started = process;
						if (started != null) {
							started.destroy();
						}
						process = null;
	                    completionSignal.release();
					}

					// Only on Win32 is this exit code reported as a DLL linkage problem; seen
					// starts with the system libraries, so they are never reported as missing.
					if (exitCode == -1073741515 && Platform.isWin32()) {

						lineWriter.writeLine("Error launching '" + commandPath + "': DLL linkage problem");
						exitCode = 3001;

						BuildFileSet seen = new BuildFileSet(String.class);
						seen.addAll(Platform.getSystemLibraries());
						reportMissingDlls(lineWriter, executablePath, seen, "needed by '" + commandName + "'");
					}

					// Comes after the DLL check, so ignoreFail also hides the 3001 set there; the
					// abort check follows and yields 1001 even under ignoreFail.
					if (command.isIgnoreFail()) {
						exitCode = 0;
					}

					if (this.aborted) {
						// the process was killed by stop()
						exitCode = 1001;
					} else if (exitCode != 0 && exitCode != 3003) {
						// The generic message is written only when the process printed no lines
						// during this run, and never for code 3003.
						if (currentLines == this.lineCount) {
						    lineWriter.writeLine(commandName + " returned error code " + exitCode);
						}
					}

					return exitCode;

				} catch (WrappedIOException e) {
					outputWriter.writeLine("Error launching '" + commandPath + "': Runtime libraries or path not set?\n" +
					                       e.toString() + "/" + e.getMessage());
					LOG.debug("Launch failed", e);
					return 3001;
				} catch (IOException e) {
					// swallowed
				}
			} catch (LocatedException e) {
				outputWriter.writeLine("Error launching " + command.toString() + ": " + e.getMessage());
				return 3001;
			} catch (Throwable e) {
				outputWriter.writeLine("Internal error: " + e);
				for (StackTraceElement element : e.getStackTrace()) {
					outputWriter.writeLine(element.toString());
				}
				return 666;
			}

		} finally {
			// Covers exits that left before the inner finally cleared the process.
			if (process != null) {
				process.destroy();
			}

			if (stdout != null) {
				IoUtils.closeQuietly(stdout);
			}

			if (stdin != null) {
				IoUtils.closeQuietly(stdin);
			}

			Command.closePipe(lineWriter);
		}

		return -1234; // nothing we can do, really
	}


	/**
	 * Parses the file as a PE image and walks its imported names depth first. Each name is added
	 * to seen before it is followed, so a shared library or a cycle is visited once. A located
	 * name is recursed into with its path prefixed to cause. E.g. app importing a.dll, which
	 * imports a missing b.dll, prints "Note: Could not find b.dll, referenced from '<path of
	 * a.dll>', needed by 'app'". A parse failure ends the branch with a message, and I/O errors
	 * during the walk are only logged as warnings.
	 */
	@SuppressWarnings("unchecked")
	private void reportMissingDlls(LineWriter lineWriter, String file, BuildFileSet seen, String cause) {

	    PeFile pef = new PeFile(file);
	    try {
	        pef.parse();
	    } catch (Exception e) {
	        lineWriter.writeLine("Unable to query executable for extended error information: " + e);
	        return;
	    }

	    try {
	        if (pef.getAssemblies() != null) {
	            // Manifest matches are added to seen there, so the import loop below skips them.
	            reportManifestDlls(lineWriter, file, seen, pef, cause);
	        }
	        ArrayList<String> referencedNames = pef.getNames();

            for (String reference : referencedNames) {
                if (!seen.contains(reference)) {
                    seen.add(reference);
                    String path = launchContext.locate(reference);
                    if (path != null) {
                        reportMissingDlls(lineWriter, path, seen, "referenced from '" + path + "', " + cause);
                    } else {
                        lineWriter.writeLine("Note: Could not find " + reference + ", " + cause);
                    }
                }
            }
	    } catch (IOException e) {
	        Logger2.getInstance().warn("I/O exception whilst diagnosing missing DLLs: " + e);
	    }
	}


	/**
	 * Resolves imported names through the executable's embedded manifest, which needs the native
	 * library. The manifest text goes to a temporary file because the lookup takes a path. The
	 * class lock serialises this across launchers, and the file is deleted in finally, or at JVM
	 * exit if deletion fails. Base names of matches go into seen, but unmatched names do not, so
	 * the caller still looks for them. Matches are recursed into only after the lock is released.
	 */
	@SuppressWarnings("unchecked")
	private void reportManifestDlls(LineWriter lineWriter, String file, BuildFileSet seen, PeFile pef, String cause) throws IOException {
	    if (Platform.getNativeLibrary() != null) {
	        XmlLineList info = new XmlLineList();

		    synchronized (CommandLauncher.class) {

		        File manifest = null;
		        try {
		            manifest = File.createTempFile("manifest.", ".xml");

		            String manifestText = pef.getManifest();

		            FileOutputStream fos = null;
		            try {
		                fos = new FileOutputStream(manifest);
		                fos.write(manifestText.getBytes());
		            } catch (IOException e) {
		                lineWriter.writeLine("Assembly information in '" + file + "' could not extracted to temp file: " + e);
		                return;
		            } finally {
		                IoUtils.closeQuietly(fos);
		            }

		            ArrayList<String> referencedNames = pef.getNames();

		            for (String reference : referencedNames) {
		                if (!seen.contains(reference)) {
		                    String match = Win32API.findResourceViaManifest(manifest.getAbsolutePath(), reference);
		                    if (match != null) {
		                        info.add(match);
		                        seen.add(FileUtil.baseName(match));
		                    }
		                }
		            }
		        } finally {
		            if (manifest != null) {
		                if (manifest.exists()) {
		                    if (!manifest.delete()) {
		                        manifest.deleteOnExit();
		                    }
		                }
		            }
		        }
		    }

	        for (String path : (Iterable<String>) info) {
	            reportMissingDlls(lineWriter, path, seen, "referenced from '" + path + "', " + cause);
	        }
	    } else {
	        lineWriter.writeLine("Assembly information in '" + file + "' could not be queried, no native library");
	    }
	}


	/**
	 * Uses the same exact-name lookup as launch.
	 */
	public static boolean isBuiltin(String name) {
		return builtins.containsKey(name);
	}


	/**
	 * While skipLines is positive, each line is dropped and the counter decremented. After that,
	 * the error scanner, when set, may rewrite the line using the workspace base and project
	 * directories; the line is then counted and written. IOExceptions propagate, while any other
	 * exception becomes an output line instead.
	 */
	@Override
	public final void emitLine(String line) throws IOException {
		if (skipLines == 0) {
		    try {
		        if (errorScanner != null) {
		            line = errorScanner.parseError(line, this.launchContext.getBaseDir(), this.launchContext.getProject().getDirPath(), scanErrors);
		        }

		        lineCount++;

		        outputWriter.writeLine(line);
		    } catch (Exception e) {
		        if (e instanceof IOException) {
		            throw (IOException) e;
		        } else {
		            outputWriter.writeLine("Internal Error: " + e.toString());
		        }
		    }
		} else {
			skipLines--;
		}
	}


	/**
	 * Marks the run aborted, kills the process and closes its output stream, then waits for launch
	 * to release completionSignal, so on return launch has left execute. With no running process
	 * it only defers to the superclass.
	 */
	@Override
	public final void stop() {
		synchronized (lock) {
		    if (this.process != null) {
    			this.aborted = true;

    			RunningProcess p = this.process;

    			p.destroy();

    			try {
    			    p.getInputStream().close();
    			} catch (IOException e) {
    			    e.printStackTrace();
    			}

    			this.process = null;

    			try {
    			    this.completionSignal.acquire();
    			} catch (InterruptedException e) {
    			    e.printStackTrace();
    			}
		    }
			super.stop();
		}
	}

	/**
	 * commandLine is set by the first launch that gets past pipe opening and expansion, and is
	 * kept afterwards.
	 */
	@Override
	public String toString() {
	    if (this.commandLine == null) {
	        return description;
	    } else {
	        return description + ": " + commandLine;
	    }
	}


    /**
     * Logs a table of builtins, one row per map value, in the map's value order.
     */
    @SuppressWarnings("unchecked")
    public static void printHelp() {
    	Logger2.getInstance().log("");
    	printHelpRow("Command", "Arguments", "Description");
    	printHelpRow("-------", "---------", "-----------");

    	for (BuiltinCommand command : (Collection<BuiltinCommand>) builtins.values()) {
    		printHelpRow(command.getName(), command.getSyntax(), command.getDescription());
    	}
    }

    /**
     * Pads the name to 14 columns and the syntax to 28.
     */
    private static void printHelpRow(String command, String syntax, String desc) {
        Logger2.getInstance().log(
        		Formats.padRight(command, 14) +
        		Formats.padRight(syntax, 28) +
        		desc
        );
    }
}
