/*
 * Finds a resource's references by running an external program on it and taking each output line
 * as a referenced path. construct must run first: it splits the configured arguments into the
 * executable, which it registers as a project resource that must exist, and the remaining
 * arguments, and it derives the version from both. readReferences then appends the resource path,
 * launches the command and rewrites absolute output paths relative to the workspace. A failing
 * return code makes it throw BuildRuleException. browse adds the command to the dependent jobs
 * after whatever the base class adds.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Command;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.LineHandler;
import com.alvilia.imogen.builder.command.CommandLauncher;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.CrashReporter;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.StringTokenizer;

/**
 * Call a native command line application to discover referenced
 * resources of an input resource.
 */
public class NativeScanner extends ReferenceScanner {
	private static final long serialVersionUID = 1L;
	private Command command;
	private String nativeArguments;
	private BuildFile executable;
	private long version;
	/**
	 * Passed to the launcher as the time limit for each scan.
	 */
	private static final long TIMEOUT = 30000;

	public NativeScanner() {
	}

	@Override
	public XmlLineList readReferences(final Workspace w, BuildFile resource, final LineWriter writer) throws BuildRuleException {
		// The arguments on the shared command are rebuilt on every call: the quoted resource path,
		// relative to workingDir, is appended to the fixed arguments.
		command.setArguments(nativeArguments + " \"" + FileUtil.relativePath(resource.getFullPath(), workingDir) + "\"");
		if (writer != null) {
			writer.writeLine("Command: " + command.getCommand());
			writer.writeLine("Arguments: " + command.getArguments());
			writer.writeLine("CWD: " + new File(w.getDirPath() + File.separator + workingDir).getAbsolutePath());
			writer.writeLine("-------------------------");
		}

		// A normalised root with a trailing slash is the base against which absolute output lines
		// are made relative.
		String wdPath = FileUtil.normalize(w.getDirPath());
		if (!wdPath.endsWith("/")) {
			wdPath += '/';
		}
		final String fwdPath = wdPath;

		// If rewriting or echoing a line throws, the error goes to CrashReporter and the line is
		// still stored, possibly not yet made relative.
		CommandResult result = new CommandResult() {
			@Override
			public void add(String line) {
				try {
					if (!FileUtil.isRelative(line)) {
						if (writer != null) {
							writer.writeLine("(absolute path '" + line + "' detected, making workspace relative)");
						}
						line = FileUtil.normalize(line);
						line = FileUtil.relativePath(line, fwdPath);
					}
					if (writer != null) {
						writer.writeLine(line);
					}
				} catch (Exception ex) {
					CrashReporter.reportError(ex, null);
				}
				super.add(line);
			}
		};
		CommandLauncher cmdLauncher = new CommandLauncher(NativeScanner.class.getSimpleName());
		try {
			int returnCode = cmdLauncher.launch(new com.alvilia.imogen.exec.Workspace(w, ""), command, false, TIMEOUT, result);
			result.setReturnCode(returnCode);
			
			if (result.failed()) {
				if (writer != null) {
					writer.writeLine("----------------------------");
					writer.writeLine("Scanner returned error code " + result.getReturnCode());
					result.writeOutput(writer);
				}
				
				// On failure the captured output also goes to the plain log, so it is seen even
				// when no writer was given, and then the exception is raised.
				result.forEachLine(new LineHandler() {
					public void handleLine(String line) {
						Logger2.getInstance().logPlain(line);
					}
				});
				
				throw new BuildRuleException("Native scanner '" + command.getCommand() + "' returned error code " + result.getReturnCode());
			}

			if (writer != null) {
				writer.writeLine("-------------------------");
				writer.writeLine("Scanner finished normally");
			}
			result.closeOutput();
			return result.getStrings();
		} finally {
			// stop is called on every exit path, including the BuildRuleException thrown above.
			cmdLauncher.stop();
		}
	}
	
	@Override
	public String toString()
	{
		return "Native Reference Scanner (" + command + ")";
	}

	@Override
	public void browse(BuildManager mgr, Collection dependentJobs) {
		super.browse(mgr, dependentJobs);
		dependentJobs.add(command);
	}

	@Override
	public void construct(DocumentParser parser, Object bc, XmlElement elem) throws LocatedException {
		// The base path is "./" while the base class reads the element, and it is put back at the
		// end of construct.
		String tmpbp = parser.getBasePath();
		parser.setBasePath("./");
		super.construct(parser, bc, elem);
		// arguments is the inherited field filled by super.construct, and its first token names
		// the executable: "tool -x a" gives the command tool and nativeArguments "-x a".
		StringTokenizer st = new StringTokenizer(arguments);
		if (!st.hasMoreTokens()) {
			throw new RuntimeException("NativeScanner requires executable to be defined in arguments");
		}
		String cmd = st.nextToken();
		command = new Command(cmd, "");
		StringBuilder arguments = new StringBuilder();
		while (st.hasMoreTokens()) {
			String nt = st.nextToken();
			if (arguments.length() != 0) {
				arguments.append(" ");
			}
			if (nt.indexOf(' ') >= 0) {
				arguments.append('\"');
				arguments.append(nt);
				arguments.append('\"');
			} else {
				arguments.append(nt);
			}
		}
		nativeArguments = arguments.toString();
		try {
			executable = parser.getProject().addResource(workingDir, command.getCommand());
		} catch (BuildException ex) {
			throw new LocatedException(ex.toString(), elem);
		}
		if (!executable.exists()) {
			throw new LocatedException("The file " + executable.getCanonicalPath() + " does not exist", elem);
		}
		if (executable.isEnabled()) {
			throw new LocatedException("The file " + executable.getCanonicalPath() + " is an intermediate", elem);
		}
		// Combines the executable's getLimit value with the argument text through Crc64, so a
		// change to either changes the version.
		version = Crc64.updateCrc(executable.getLimit() + 3, nativeArguments);
		parser.setBasePath(tmpbp);
	}

	@Override
	public String getSyntax() {
		return "<executable> [<additional arguments>]";
	}

	@Override
	public long getVersion() {
		return version;
	}
}
