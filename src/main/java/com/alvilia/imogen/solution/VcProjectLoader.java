/*
 * Reads one project's XML for a chosen solution configuration and turns it into a Project with one
 * exported Target and its build jobs: one compile job per C or C++ source, one librarian, linker
 * or make job, and optional pre-build, pre-link and post-build batch jobs. loadProject first calls
 * initialize, which builds the shared tool package and the compiler, librarian and linker tools
 * and steps once and keeps them in static fields for every later load. Project and tool attributes
 * are copied into the document's variable scope, and the helpers read them back to build
 * command-line switches. The .obj outputs of the compile jobs are collected into a list that the
 * pre-link job and the librarian or linker job take as inputs. Jobs that run after another take
 * that job's first output as an input.
 */
package com.alvilia.imogen.solution;

import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.WorkerDatabase;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.SendPolicy;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.ShellMode;
import com.alvilia.imogen.CommandList;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.Command;
import com.alvilia.imogen.Environment;
import com.alvilia.imogen.Step;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.FileRequirement;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.job2.ExplicitJob;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.scanners.CppScanner;
import com.alvilia.imogen.scanners.LinkerScanner;
import com.alvilia.imogen.scanners.MSErrors;
import com.alvilia.imogen.scanners.ReferenceScanners;
import com.alvilia.imogen.utils.Crc64;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Static-only loader; every load reads the same static tool, step and path fields that the first
 * initialize call fills.
 */
public final class VcProjectLoader
{
	// Tool package and tools //

	private static Environment toolPackage;

	/**
	 * Tool and step pairs built once by initialize. Each compile job gets its own copy of the tool
	 * through new Tool(doc, ...), but the step object is shared by every job of that kind.
	 */
	private static Tool cCompileTool;
	private static Step cCompileStep;

	private static Tool cppCompileTool;
	private static Step cppCompileStep;

	/**
	 * The librarian and linker tools use SendPolicy.Never, while the two compile tools use
	 * SendPolicy.Prefer.
	 */
	private static Tool librarianTool;
	private static Step librarianStep;

	private static Tool linkerTool;
	private static Step linkerStep;

	// Fields //

	private static Variables properties;

	// Definitions //

	private static final String sourceExtensions[] =
	{
		"cpp", "hpp",
		"c", "h",
		"c++", "h++",
		"cxx", "hxx",
		"inc", "inl",
	};

	/**
	 * Indexed by the numeric Optimization attribute, so "2" gives "/O2". Index 4 starts with
	 * "Error", so choiceValue throws with that text rather than returning it as a switch.
	 */
	private static final String optimizationFlags[] =
	{
			"/Od",
			"/O1",
			"/O2",
			"/Ox",
			"Error: Custom optimisation switches not supported",
	};

	/**
	 * Indexed by DebugInformationFormat. Indices 0 and 5 add an empty switch. The entry chosen
	 * also decides whether addSourceJobs adds a /Fd switch.
	 */
	private static final String debugFlags[] =
	{
		"",
		"/Z7",
		"/Zd",
		"/Zi",
		"/ZI",
		"",
	};

	/**
	 * Indexed by BasicRuntimeChecks, so "3" gives "/RTC1". Indices 0 and 4 add no switch.
	 */
	private static final String runtimeCheckFlags[] =
	{
		"",
		"/RTCs",
		"/RTCu",
		"/RTC1",
		"",
	};

	/**
	 * Indexed by RuntimeLibrary. When the attribute is absent, choiceValue falls back to index 4
	 * ("/ML") without a warning.
	 */
	private static final String runtimeLibraryFlags[] =
	{
			"/MT",
			"/MTd",
			"/MD",
			"/MDd",
			"/ML",
			"/MLd",
	};

	/**
	 * Added only for C++ files, and only when ExceptionHandling is absent or "TRUE".
	 */
	private static String exceptionFlags = "/EHsc";

	/**
	 * Filled from the "Library Dirs" component. Every non-empty entry becomes a /LIBPATH switch in
	 * each linker job, after the project's own library directories.
	 */
	private static XmlLineList libraryDirs;
	/**
	 * Filled from the "Include Dirs" component. Each entry is appended as an /I switch after the
	 * project's AdditionalIncludeDirectories.
	 */
	private static String includeDirs[];

	/**
	 * Only the "/Yc" entry (index 1) changes behaviour: a file whose UsePrecompiledHeader selects
	 * it gets no compile job. The other entries never reach a command line.
	 */
	private static final String precompiledHeaderFlags[] =
	{
		"",
		"/Yc",
		"/YX",
		"/Yu",
	};

	/**
	 * Linker switches chosen by LinkIncremental, SubSystem and TargetMachine in createLinkerJob.
	 * An absent attribute logs a warning and uses index 0, which is empty.
	 */
	private static final String incrementalFlags[] =
	{
			"",
			"/INCREMENTAL:NO",
			"/INCREMENTAL",
	};

	private static final String subsystemFlags[] =
	{
			"",
			"/SUBSYSTEM:CONSOLE",
			"/SUBSYSTEM:WINDOWS",
	};

	private static final String machineFlags[] =
	{
			"",
			"/MACHINE:X86",
	};

	/**
	 * Indexed by WarningLevel, so "4" gives "/W4".
	 */
	private static final String warningFlags[] =
	{
			"/W0",
			"/W1",
			"/W2",
			"/W3",
			"/W4",
	};

	/**
	 * Set on every tool, step and target this loader creates.
	 */
	private static final TargetTypes vc71Types = TargetTypes.find("VC71");
	
	/**
	 * Builds the tool package only while properties is still null. The workspace passed on the
	 * first call therefore decides how include and library paths are remapped for every later
	 * project.
	 */
	private static void initialize(Workspace project)
	{
		if (properties == null)
		{
			properties = new Variables();
			
			try
			{
				// Get some initial properties //
				
				String vcDir = com.alvilia.imogen.exec.Environment.expand("%(REG:HKLM\\SOFTWARE\\Microsoft\\VisualStudio\\7.1\\Setup\\VC\\ProductDir)");
				// Both product directories are expanded from registry-path expressions through
				// Environment.expand.
				String vsDir = com.alvilia.imogen.exec.Environment.expand("%(REG:HKLM\\SOFTWARE\\Microsoft\\VisualStudio\\7.1\\Setup\\VS\\ProductDir)");
				// Plain concatenation: if vsDir is "C:\VS\", this gives "C:\VS\SDK\v1.1\".
				String fsdkDir = vsDir + "SDK\\v1.1\\";
				
				// These keys, together with the environment variables below, are copied into each
				// document's variables by loadProject, so project attributes can refer to them
				// with $(...).
				properties.putString("VCInstallDir", vcDir);
				properties.putString("VSInstallDir", vsDir);
				properties.putString("FrameworkSDKDir", fsdkDir);
				properties.putString("FrameworkDir", "%(windir)\\Microsoft.NET\\Framework");
				properties.putString("FrameworkVersion", "v1.1.4322");
				
				// The same values under the "FrameWork" spelling //
				
				properties.putString("FrameWorkSDKDir", fsdkDir);
				properties.putString("FrameWorkDir", "%(windir)\\Microsoft.NET\\Framework");
				properties.putString("FrameWorkVersion", "v1.1.4322");
				
				// Get current environment variables //
				
				for (Map.Entry<String, String> entry : System.getenv().entrySet())
				{
					// Every process environment variable is also stored in the same table.
					properties.putString(entry.getKey(), entry.getValue());
				}
				
				// Look up the VC component directories //
				
				VcComponentsLoader components = new VcComponentsLoader(properties);
				
				// Initialize the tool package //
				
				toolPackage = new Environment();
				toolPackage.setName("Visual Studio 2003");
				
				// Initialize include and library paths //
				
				includeDirs = collectPaths(project, components, "Include Dirs").toArray();
				// Kept as a list rather than an array because createLinkerJob iterates it directly
				// and skips empty entries.
				libraryDirs = collectPaths(project, components, "Library Dirs");
				
				// Set up the environment //
				
				toolPackage.setEnvironment("VC71=" + vcDir + "\nPATH=" + components.get("Path Dirs") + ";%(PATH)");
				
				// Set the source //
				
				toolPackage.setInstallation(new FileRequirement(
					"win32",
					vcDir + "bin\\cl.exe",
					true));
				
				// Set the team //
				
				toolPackage.setTeam("");
				
				// Set up C compile tool //
				
				Command compileTool = new Command();
				// %(VC71) refers to the VC71 entry placed in the tool package's environment string
				// above.
				compileTool.setCommand("%(VC71)bin\\cl.exe");
				// /Tc makes cl compile the input as C whatever its extension. $(switches) comes
				// from the per-file job variable set in addSourceJobs, and the two target.cpp
				// values come from loadProject.
				compileTool.setArguments("/nologo /c /Fo\"$(out)\" $(target.cpp.includes) $(target.cpp.forcedIncludes) $(switches) /Tc\"$(in)\"");
				// The first line of the tool's output is skipped.
				compileTool.setSkipLines(1);
				compileTool.setErrorScanner(MSErrors.class.getCanonicalName());
				
				CommandList compileSteps = new CommandList();
				// Every command list takes the tool package's environment, so VC71 and PATH are
				// available when the command runs.
				compileSteps.setTool(toolPackage.getEnvironment());
				compileSteps.add(compileTool);
				
				List<WorkerDatabase> databases = new ArrayList<WorkerDatabase>();
				// The same two-entry database list is given to both compile tools. Each file name
				// includes the IMOGEN_WORKER_HASH expression and is placed in the output's
				// directory.
				databases.add(new WorkerDatabase("pdb", "$(out.dir)/vc8_%(IMOGEN_WORKER_HASH%8).pdb"));
				databases.add(new WorkerDatabase("idb", "$(out.dir)/vc8_%(IMOGEN_WORKER_HASH%8).idb"));
				
				// Unlike the librarian and linker tools, both compile tools set ShellMode.Normal
				// relocation and the shared database list.
				cCompileTool = new Tool();
				cCompileTool.setName("C Compiler");
				cCompileTool.setTargetTypes(vc71Types);
				cCompileTool.setRule(toolPackage);
				cCompileTool.setCommands(compileSteps);
				cCompileTool.setRequires(new LinkedList());
				cCompileTool.setRelocation(ShellMode.Normal);
				cCompileTool.setDistribute(SendPolicy.Prefer);
				cCompileTool.setDatabases(databases);
				
				toolPackage.addTool(cCompileTool);
				
				// Set up C compile step //
				
				cCompileStep = new Step();
				// The step name reuses $(in), so each compile job is labelled with its source
				// file.
				cCompileStep.name = "Compiling $(in)";
				cCompileStep.setTargetTypes(vc71Types);
				
				// Set up C++ compile tool //
				
				compileTool = new Command();
				compileTool.setCommand("%(VC71)bin\\cl.exe");
				// Same as the C command except /Tp, which makes cl compile the input as C++.
				compileTool.setArguments("/nologo /c /Fo\"$(out)\" $(target.cpp.includes) $(target.cpp.forcedIncludes) $(switches) /Tp\"$(in)\"");
				compileTool.setSkipLines(1);
				compileTool.setErrorScanner(MSErrors.class.getCanonicalName());
				
				compileSteps = new CommandList();
				compileSteps.setTool(toolPackage.getEnvironment());
				compileSteps.add(compileTool);
				
				cppCompileTool = new Tool();
				cppCompileTool.setName("C++ Compiler");
				cppCompileTool.setTargetTypes(vc71Types);
				cppCompileTool.setRule(toolPackage);
				cppCompileTool.setCommands(compileSteps);
				cppCompileTool.setRequires(new LinkedList());
				cppCompileTool.setRelocation(ShellMode.Normal);
				cppCompileTool.setDistribute(SendPolicy.Prefer);
				cppCompileTool.setDatabases(databases);
				
				toolPackage.addTool(cppCompileTool);
				
				// Set up C++ compile step //
				
				cppCompileStep = new Step();
				cppCompileStep.name = "Compiling $(in)";
				cppCompileStep.setTargetTypes(vc71Types);
				
				// Set up librarian tool //
				
				Command libTool = new Command();
				libTool.setCommand("%(VC71)bin\\lib.exe");
				// The librarian takes every "in" entry, quoted, and writes $(out). It has no
				// switches.
				libTool.setArguments("/nologo /OUT:\"$(out)\" $(in.quoted)");
				
				CommandList linkSteps = new CommandList();
				linkSteps.setTool(toolPackage.getEnvironment());
				linkSteps.add(libTool);
				
				// Setting the scanner after the add still affects this command, because the list
				// holds the same object.
				libTool.setErrorScanner(MSErrors.class.getCanonicalName());
				
				// The librarian gets no databases. The linker below has no databases set at all.
				List<WorkerDatabase> emptyDatabases = Collections.emptyList();
				
				librarianTool = new Tool();
				librarianTool.setName("Librarian");
				librarianTool.setTargetTypes(vc71Types);
				librarianTool.setRule(toolPackage);
				librarianTool.setCommands(linkSteps);
				librarianTool.setRequires(new LinkedList());
				librarianTool.setDistribute(SendPolicy.Never);
				librarianTool.setDatabases(emptyDatabases);
				
				toolPackage.addTool(librarianTool);
				
				// Set up the librarian step //
				
				librarianStep = new Step();
				librarianStep.name = "Linking $(out)";
				librarianStep.setTargetTypes(vc71Types);
				
				// Set up linker tool //
				
				libTool = new Command();
				libTool.setCommand("%(VC71)bin\\link.exe");
				// $(lib...) expands the "lib" inputs and $(stdlibs...) the job variable, both
				// supplied by createLinkerJob.
				libTool.setArguments("/NOLOGO /OUT:\"$(out)\" $(switches) $(in.quoted) $(lib,ifdef,lib.quoted) $(stdlibs, optional)");
				// Only the linker command is given an arguments scanner.
				libTool.setArgumentsScanner(LinkerScanner.class.getCanonicalName());
				libTool.setErrorScanner(MSErrors.class.getCanonicalName());
				
				linkSteps = new CommandList();
				linkSteps.setTool(toolPackage.getEnvironment());
				linkSteps.add(libTool);
				
				linkerTool = new Tool();
				linkerTool.setName("Linker");
				linkerTool.setTargetTypes(vc71Types);
				linkerTool.setRule(toolPackage);
				linkerTool.setCommands(linkSteps);
				linkerTool.setRequires(new LinkedList());
				// Neither relocation nor databases are set for the linker tool.
				linkerTool.setDistribute(SendPolicy.Never);
				
				toolPackage.addTool(linkerTool);
				
				linkerStep = new Step();
				linkerStep.name = "Linking $(out)";
				linkerStep.setTargetTypes(vc71Types);
			}
			catch (LocatedException e)
			{
				// Any LocatedException raised while building the tools is rethrown as a
				// BuildException.
				throw new BuildException(e);
			}
		}
	}

	/**
	 * Splits the ';'-separated component value, canonicalizes each path and rewrites paths under
	 * the workspace to a "$"-prefixed form. For example, with workspace "C:\ws", the entry
	 * "C:\ws\inc\" becomes "$\inc". An IOException from canonicalization becomes a BuildException.
	 */
	private static XmlLineList collectPaths(Workspace project, VcComponentsLoader components, String name)
	{
		String pathString = (String) components.get(name);
		
		String paths[] = pathString.split(";");
		
		XmlLineList list = new XmlLineList();
		
		for (String p : paths)
		{
			try
			{
				File pf = new File(p);
				
				p = pf.getCanonicalPath();
				
				// A simple prefix test against the workspace path decides whether the entry is
				// remapped.
				if (p.startsWith(project.getWorkspacePath()))
				{
					String old = p;
					p = "$" + p.substring(project.getWorkspacePath().length());
					
					Logger2.getInstance().verbose("Remapped " + old + " to " + p);
				}
				
				// Trailing separators are removed so that later quoting as /I"dir" or
				// /LIBPATH:"dir" never ends in a backslash.
				list.add(trimTrailingSlashes(p));
			}
			catch (IOException e)
			{
				throw new BuildException(e);
			}
		}
		
		return list;
	}
	
	/**
	 * Removes any run of '/' or '\' at the end, so "a\//" becomes "a" and "/" becomes "".
	 */
	private static String trimTrailingSlashes(String p)
	{
		while (p.endsWith("/") || p.endsWith("\\"))
		{
			p = p.substring(0, p.length() - 1);
		}
		
		return p;
	}

	/**
	 * Builds a Project for one project file and solution configuration. It applies the
	 * "<config>|Win32" configuration, builds the include switches, creates the exported target,
	 * and then creates jobs in this order: pre-build, sources, pre-link, main task, post-build. A
	 * LocatedException anywhere is rethrown as a BuildRuleException naming the project and
	 * configuration.
	 */
	public static Project loadProject(
			Workspace workspace,
			String projectName,
			String solutionConfig,
			Target configTarget)
		throws BuildRuleException
	{
		Logger2.getInstance().forward("Parsing " + projectName + ", " + solutionConfig);

		// Load the tool definitions, if they aren't already loaded //

		initialize(workspace);

		// "Debug" becomes "Debug|Win32". This is the form matched against both Configuration and
		// FileConfiguration names.
		String projectConfig = solutionConfig + "|Win32";

		try
		{
			// Create document //

			DocumentParser doc = new DocumentParser(workspace, projectName, solutionConfig);
			
			// A variable scope is pushed for this project and popped at the end of the success
			// path.
			doc.pushVariables();

			// ConfigurationName is set before the shared properties are copied in.
			doc.setVariable(null, "ConfigurationName", solutionConfig);
			doc.getVariables().putAll(properties);

			// Add properties for this project //
			
			putPathProperties("Project", "$/" + projectName, doc.getVariables());
			
			XmlElement root = doc.getRootElement();

			XmlElement projectConfigurations = root.getChild("Configurations");

			List<XmlElement> children = projectConfigurations.getChildrenNamed("Configuration");

			boolean found = false;

			// Only the first configuration whose name matches is applied. If none matches, the
			// exception below is raised and reported through the catch at the end.
			for (XmlElement configuration : children)
			{
				String name = configuration.getRequiredAttribute("Name");

				if (name.equals(projectConfig))
				{
					applyConfiguration(configuration, doc.getVariables());

					found = true;

					break;
				}
			}

			if (!found)
			{
				throw new LocatedException("Configuration '" + solutionConfig + "' not found", projectConfigurations);
			}

			// Is this project a library/dll/exe? //

			String type = expandVariables(doc, "$(ProjectType)");

			// Create the includes string //

			XmlLineList includes = new XmlLineList();
			// "/I." comes first, so the project directory is searched before any configured
			// directory.
			includes.add("/I.");
			
			// The project's own directories are added before the global include directories, so
			// they are searched first.
			addIncludes(doc, includes, "AdditionalIncludeDirectories", "/I");
			addDirectoryArguments(doc, includes, includeDirs, "/I");

			XmlLineList forcedIncludes = new XmlLineList();
			addIncludes(doc, forcedIncludes, "ForcedIncludeFiles", "/FI");

			// Stored in the "target" scope, where the compile commands' $(target.cpp.includes) and
			// $(target.cpp.forcedIncludes) read them.
			doc.setVariable("target", "cpp.includes", includes.join(" "));
			doc.setVariable("target", "cpp.forcedIncludes", forcedIncludes.join(" "));

			// Create new project //

			ProjectOutputs project = new ProjectOutputs();
			
			project.setName(projectName);
			project.setCache(workspace);
			project.setDirectory(FileUtil.directoryWithSlash(projectName));

			// An explicit configuration target supplies the tools and configuration. Otherwise the
			// SolutionParser statics are used.
			if (configTarget != null)
			{
				project.setConfigurations(configTarget.getTools());
				project.setConfiguration(configTarget.getConfiguration());
			}
			else
			{
				project.setConfigurations(SolutionParser.configurations);
				project.setConfiguration(SolutionParser.variables);
			}
			
			// Add a build target to this project //

			String filename = expandVariables(doc, "$(OutputFile)");
			
			// Sets the Target* path properties from the output file, relative to the project
			// directory.
			putPathProperties("Target", "$/" + FileUtil.directoryWithSlash(projectName) + filename, doc.getVariables());
			
			Target target = new Target();
			target.setProject(project);
			target.setFilename(filename);
			// The dependency scanners receive the same include switches as the compiler, so header
			// lookups follow the same search order.
			target.setScanners(createScanners(FileUtil.directoryWithSlash(projectName), includes));
			target.markExport(true);
			target.setTypes(vc71Types);
			
			// The returned pre-build job is not kept. It has no inputs, and its output is a stamp
			// file.
			project.addTarget(target);

			// Create pre-build commands //

			createCommandJob(doc, target, "PreBuild", "PreBuildCommandLine", null, null);

			// Add source jobs //

			XmlElement files = root.getChild("Files");
			
			List<BuildFile> libraryInputs = new LinkedList<BuildFile>();

			// Make projects get no compile jobs, so libraryInputs stays empty.
			if (!type.equals("Make"))
			{
				addSourceJobs(doc, target, files, projectConfig, libraryInputs);
			}

			// Create pre-link commands //

			Job pre = createCommandJob(
					doc,
					target,
					"PreLink",
					"PreLinkCommandLine",
					libraryInputs,
					null);

			// Create main link command //

			Job task = null;

			if (type.equals("Linker"))
			{
				// Libraries come from SolutionParser.projects under this project's name. A null
				// entry only logs a warning in createLinkerJob.
				task = createLinkerJob(doc, libraryInputs, (List<BuildFile>) SolutionParser.projects.get(projectName), pre, filename, target);
			}
			else if (type.equals("Librarian"))
			{
				// Returns null when there are no object files, so target.setTask below may receive
				// null.
				task = createLibrarianJob(doc, libraryInputs, pre, filename, target);
			}
			else if (type.equals("Make"))
			{
				// A make job's output is the resolved OutputFile, so createCommandJob adds no
				// stamp file for it.
				task = createCommandJob(
						doc,
						target,
						"Make",
						"BuildCommandLine",
						null,
						doc.getProject().resolveFile(target, filename));
			}
			else
			{
				// Reached when no linker, librarian or NMake tool set ProjectType to one of the
				// three known values.
				throw new LocatedException("Unknown project type", root);
			}

			target.setTask(task);

			// Create post-build commands //

			List<BuildFile> postBuildInputs = new LinkedList<BuildFile>();
			// The post-build job takes the target's file as its only input, so it is ordered after
			// the main task.
			postBuildInputs.add(target.findTarget());

			createCommandJob(
					doc,
					target,
					"PostBuild",
					"PostBuildCommandLine",
					postBuildInputs,
					null);

			doc.popVariables();
			
			Logger2.getInstance().forward("");
			
			return project;
		}
		catch (LocatedException e)
		{
			// Only the message is kept, with the project and configuration appended for context.
			throw new BuildRuleException(e.getMessage() + "\n... whilst parsing " + projectName + " (" + solutionConfig + ")");
		}
	}

	/**
	 * Returns null when the variable named by key is absent. Otherwise it writes the expanded
	 * command to "$(IntDir)/<jobName>.bat", runs that file, and, when no output is given, touches
	 * a "<jobName>.touch" stamp so the job has a file output. Inputs are registered under an empty
	 * name.
	 */
	private static Job createCommandJob(
			DocumentParser doc,
			Target target,
			String jobName,
			String key,
			List<BuildFile> inputs,
			BuildFile output)
		throws LocatedException, BuildRuleException
	{
		String commandLine = doc.getVariable(null, key);
		
		if (commandLine == null)
		{
			return null;
		}

		Logger2.getInstance().logRules("Creating job for " + target + " " + jobName);

		// Write a .bat file to the output path //

		String filename = "$(IntDir)/" + jobName + ".bat";
		// With IntDir "Debug", the name becomes "Debug/PreBuild.bat". This relative form is also
		// used as the command below.
		filename = expandVariables(doc, filename);

		String path = doc.getProject().getWorkspacePath() + FileUtil.normalize(File.separator + target.getName() + filename);

		File file = new File(path);
		FileWriter out = null;

		try
		{
			// The directory is created first, so FileWriter can open the file.
			FileUtil.createDirectory(FileUtil.directoryWithSlash(path));
			
			out = new FileWriter(file);
			PrintWriter print = new PrintWriter(out);
			// The file holds the fully expanded command, while the timestamp below is computed
			// from the raw, unexpanded text.
			print.println(expandVariables(doc, commandLine));
			
			// Closing the PrintWriter closes the FileWriter too. The finally block closes it again
			// and then sets the time.
			print.close();
		}
		catch (IOException e)
		{
			throw new BuildRuleException(e + "\n... whilst writing to " + filename);
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
					
					// The checksum of the command text, masked to its low 36 bits (a non-negative
					// value), becomes the file's modification time. Unchanged command text
					// therefore always gives the same time. Failing to set the time only logs a
					// warning.
					if (!file.setLastModified(Crc64.updateString(0L, commandLine) & 0xfffffffffL))
					{
						Logger2.getInstance().warn("Couldn't set modified time for " + file);
					}
				}
				catch (IOException e)
				{
					// A failure while closing is printed and not rethrown.
					e.printStackTrace();
				}
			}
		}

		// Create the steps //

		CommandList steps = new CommandList();
		steps.setTool(toolPackage.getEnvironment());

		Command pre = new Command();
		// The relative .bat path runs correctly because the job's working directory is set to the
		// target name below.
		pre.setCommand(filename);
		pre.setArguments("");

		steps.add(pre);

		Workspace project = doc.getProject();

		if (output == null)
		{
			Command stamp = new Command();
			String stampPath = "$(IntDir)/" + jobName + ".touch";
			stampPath = expandVariables(doc, stampPath);

			stamp.setCommand("touch");
			stamp.setArguments(stampPath);

			steps.add(stamp);

			// The stamp file becomes the job's single output. Later jobs can then depend on it
			// through getOutput(0).
			output = project.resolveFile(target, stampPath);
		}

		// Create explicit task //

		ExplicitJob job = new ExplicitJob();

		List<ConfigEntry> inv = new LinkedList<ConfigEntry>();

		if (inputs != null)
		{
			for (BuildFile input : inputs)
			{
				inv.add(new ConfigEntry("", input));
			}
		}

		List<ConfigEntry> ouv = new LinkedList<ConfigEntry>();
		// The output file is linked to this job before the job is configured and registered.
		output.assignJob(job);
		ouv.add(new ConfigEntry("", output));

		job.commands = steps;
		job.setWorkingDir(target.getName());
		job.setName(target.getOutputName() + " " + jobName);
		job.setInputs(inv);
		job.setOutputs(ouv);

		// Scan for dependencies //

		job.resolveDependencies(doc, project);

		project.addJob(job);

		return job;
	}

	/** Expands variables until the value no longer contains '$' or stops changing. */

	private static String expandVariables(DocumentParser doc, String value)
		throws LocatedException
	{
		// Expands repeatedly until no '$' remains or a pass changes nothing. For example, if
		// OutDir is "$(ConfigurationName)" and that is "Debug", then "$(OutDir)/x" becomes
		// "$(ConfigurationName)/x" and then "Debug/x". Text that evaluates to itself is returned
		// with its '$' still present.
		while (true)
		{
			if (value.indexOf('$') == -1)
			{
				return value;
			}
			
			String expand = doc.evaluate(value);
			
			if (value.equals(expand))
			{
				return value;
			}
			
			value = expand;
		}
	}

	/**
	 * Converts every '/' to '\' first, so all five <prefix>Dir, Name, Path, FileName and Ext
	 * values use backslashes.
	 */
	private static void putPathProperties(String prefix, String value, Variables properties)
	{
		value = value.replace("/", "\\");
		
		properties.putString(prefix + "Dir", FileUtil.directoryWithSlash(value));
		properties.putString(prefix + "Name", FileUtil.baseNameWithoutExtension(value));
		properties.putString(prefix + "Path", value);
		properties.putString(prefix + "FileName", FileUtil.baseName(value));
		properties.putString(prefix + "Ext", FileUtil.extension(value));
	}

	/**
	 * Creates one CppScanner with the include switches and project directory, and registers that
	 * same instance for all ten source and header extensions.
	 */
	private static ReferenceScanners createScanners(
			String directory,
			XmlLineList includes)
	{
		ReferenceScanners scanners = new ReferenceScanners();

		CppScanner cppScanner = new CppScanner(
			includes.join(" "),
			sourceExtensions,
			directory);
		
		for (int i = 0; i < sourceExtensions.length; i++)
		{
			scanners.put(sourceExtensions[i], cppScanner);
		}

		return scanners;
	}

	/**
	 * Walks the Files tree, recursing into Filter elements and creating a compile job for each
	 * File with a cpp, cxx, c++ or c extension; the comparison is case-sensitive. Each created
	 * .obj is appended to outputs in document order.
	 */
	private static void addSourceJobs(
			DocumentParser doc,
			Target target,
			XmlElement element,
			String configName,
			List<BuildFile> outputs)
		throws LocatedException, BuildRuleException
	{
		// Iterate through each source file //

		for (XmlElement childElement : (List<XmlElement>) element.getChildren())
		{
			if (childElement.getName().equals("Filter"))
			{
				// The same outputs list is passed down, so objects from nested filters are
				// collected too.
				addSourceJobs(doc, target, childElement, configName, outputs);
			}
			else if (childElement.getName().equals("File"))
			{
				String filename = childElement.getRequiredAttribute("RelativePath");

				String fileExtension = FileUtil.extension(filename);

				// Header and inline files (h, hpp, inc, inl and so on) are scanned for
				// dependencies but never compiled.
				if (fileExtension.equals("cpp") ||
					fileExtension.equals("cxx") ||
					fileExtension.equals("c++") ||
					fileExtension.equals("c"))
				{
					// Create a task for the src //
					
					doc.pushVariables();

					// Load the file configuration //

					String filenameCBackSlash = FileUtil.normalize(childElement.getRequiredAttribute("RelativePath"));

					// Per-file tool settings override the project values inside the scope pushed
					// for this file. That scope is popped at the end, so the overrides never leak
					// into the next file.
					List<XmlElement> fileConfigs = childElement.getChildrenNamed("FileConfiguration");

					for (XmlElement fileConfig : fileConfigs)
					{
						if (fileConfig.getRequiredAttribute("Name").equals(configName))
						{
							List<XmlElement> e = fileConfig.getChildrenNamed("Tool");

							for (XmlElement tool : e)
							{
								applyTool(doc.getVariables(), tool);
							}
						}
					}

					// Create steps for this compile //

					Logger2.getInstance().logRules("Creating job for " + filenameCBackSlash);

					// The test uses the normalized name. "x.c" selects the C tool, while "x.c++"
					// and "x.cpp" select the C++ tool.
					boolean isC = filenameCBackSlash.endsWith(".c");

					// No compile job is created for a file that creates the precompiled header //

					boolean onlyLink = choiceValue(doc, "UsePrecompiledHeader", precompiledHeaderFlags, -1).
						equals("/Yc");

					// When onlyLink is true, no job is created and no .obj is added to outputs.
					if (!onlyLink)
					{
						// Create switches //

						String baseName = expandVariables(doc, "$(IntermediateDirectory)") +
							"/" +
							FileUtil.removeExtension(FileUtil.baseName(filenameCBackSlash));

						// Each switch is added in a fixed order. Empty strings from unset or false
						// options are still added before the join.
						XmlLineList switches = new XmlLineList();
						// Optimization, BasicRuntimeChecks, WarningLevel and
						// DebugInformationFormat use default -1: when the attribute is absent, a
						// warning is logged and the first entry is used.
						switches.add(choiceValue(doc, "Optimization", optimizationFlags, -1));
						switches.add(choiceValue(doc, "BasicRuntimeChecks", runtimeCheckFlags, -1));

						switches.add(conditionalValue(doc, "BufferSecurityChecks", "/GS", "", true));
						switches.add(choiceValue(doc, "RuntimeLibrary", runtimeLibraryFlags, 4));
						switches.add(conditionalValue(doc, "Detect64BitPortabilityProblems", "/Wp64", "", false));

						switches.add(choiceValue(doc, "WarningLevel", warningFlags, -1));
						switches.add(conditionalValue(doc, "WarnAsError", "/WX", "", false));
						switches.add(conditionalValue(doc, "MinimalRebuild", "/Gm", "", false));

						// The exception-handling, for-loop-scope and RTTI switches are added only
						// for C++ files.
						if (!isC)
						{
							switches.add(conditionalValue(doc, "ExceptionHandling", exceptionFlags, "", true));
							switches.add(conditionalValue(doc, "ForceConformanceInForLoopScope", "/Zc:forScope", "", false));
							switches.add(conditionalValue(doc, "RuntimeTypeInfo", "/GR", "", false));
						}

						String preprocessorDefinitions = doc.getVariable(
								"configuration",
								"PreprocessorDefinitions");

						// "WIN32;_DEBUG" becomes /D "WIN32" /D "_DEBUG". _MBCS is added after them
						// in every case.
						String definitions[] = (preprocessorDefinitions != null) ? preprocessorDefinitions.split(";") : new String[0];
						for (String s : definitions)
						{
							switches.add("/D \"" + s + "\"");
						}
						
						switches.add("/D \"_MBCS\"");

						String debugInformation = choiceValue(doc, "DebugInformationFormat", debugFlags, -1);
						switches.add(debugInformation);

						// Because equalsIgnoreCase is used, both "/Zi" (index 3) and "/ZI" (index
						// 4) match and add the /Fd switch.
						boolean incremental = debugInformation.equalsIgnoreCase("/ZI");

						if (incremental)
						{
							// %(pdb) uses the same name as the compile tools' "pdb" database
							// entry.
							switches.add("/Fd\"%(pdb)\"");
						}
						
						// If ForcedIncludeFiles evaluates to the literal text "$(NOINHERIT)", the
						// forced includes are cleared for this compile.
						if (doc.evaluate("$(ForcedIncludeFiles, optional)").equalsIgnoreCase("$(NOINHERIT)"))
						{
							doc.setVariable("target", "cpp.forcedIncludes", "");
						}

						List<ConfigEntry> iv = new LinkedList<ConfigEntry>();
						List<ConfigEntry> ov = new LinkedList<ConfigEntry>();

						// This is the $(switches) value in the compile command line.
						doc.setVariable("job", "switches", switches.join(" "));

						// Create inputs //

						BuildFile in = doc.getProject().resolveFile(target, filenameCBackSlash);

						// A missing source file stops the whole project load with a
						// LocatedException.
						if (!in.exists())
						{
							throw new LocatedException("The source file '" + filenameCBackSlash + "' does not exist!");
						}

						iv.add(new ConfigEntry("in", in));

						// Create outputs //

						BuildFile out = doc.getProject().resolveFile(target, baseName + ".obj");

						// The .obj is recorded for the librarian or linker before its compile job
						// is created.
						outputs.add(out);
						ov.add(new ConfigEntry("out", out));

						// Push inputs and outputs //

						doc.defineFileResources("job", "in", iv);
						doc.defineFileResources("job", "out", ov);

						// Create the job //

						Tool tool = new Tool(doc, isC ? cCompileTool : cppCompileTool);
						Step step = isC ? cCompileStep : cppCompileStep;

						new Job(
								doc,
								doc.getProject(),
								target,
								iv, ov,
								step,
								tool,
								false);
					}

					doc.popVariables();
				}
			}
		}
	}

	/**
	 * Reads a ';'-separated value from the "include" scope. If the value is present, it turns each
	 * entry into a prefixed, quoted argument. Nothing is added when the value is absent.
	 */
	private static void addIncludes(
			DocumentParser doc,
			XmlLineList includes,
			String key,
			String prefix)
		throws LocatedException
	{
		String value = doc.getVariable("include", key);

		if (value != null)
		{
			String directories[] = value.split(";");

			addDirectoryArguments(doc, includes, directories, prefix);
		}
	}

	/**
	 * Expands each directory, converts it to native separators and trims trailing slashes before
	 * quoting. "$(ProjectDir)inc\" with prefix "/I" becomes /I"<dir>inc". Empty entries are not
	 * skipped here.
	 */
	private static void addDirectoryArguments(
			DocumentParser doc,
			XmlLineList arguments,
			String directories[],
			String prefix)
		throws LocatedException
	{
		for (String d : directories)
		{
			String path = expandVariables(doc, d);
			
			arguments.add(prefix + "\"" + trimTrailingSlashes(FileUtil.toNativeSeparators(path)) + "\"");
		}
	}

	/**
	 * Returns null and logs when there are no object files. Otherwise it builds a librarian job
	 * from the objects, plus the pre-link stamp when a pre-link job exists. Errors from either
	 * exception type are rethrown as BuildRuleException with the library name appended.
	 */
	private static Job createLibrarianJob(
			DocumentParser doc,
			List<BuildFile> objectFiles,
			Job preJob,
			String libraryFile,
			Target target)
		throws BuildRuleException
	{
		if (objectFiles.size() > 0)
		{
			try
			{
				doc.pushVariables();
				
				// Create named values for these files //

				Logger2.getInstance().logRules("Creating job for " + libraryFile);

				List<ConfigEntry> iv = new LinkedList<ConfigEntry>();

				for (BuildFile objectFile : objectFiles)
				{
					iv.add(new ConfigEntry("in", objectFile));
				}

				if (preJob != null)
				{
					// The pre-link job's first output (its stamp) becomes an input, so the library
					// is built after the pre-link commands.
					iv.add(new ConfigEntry(
							"prelink",
							preJob.getOutput(0).getSetting()));
				}

				List<ConfigEntry> ov = new LinkedList<ConfigEntry>();

				BuildFile output = doc.getProject().resolveFile(target, libraryFile);

				ov.add(new ConfigEntry("out", output));

				// Push to doc //

				doc.defineFileResources("job", "in", iv);
				doc.defineFileResources("job", "out", ov);

				Job
					job = new Job(
						doc,
						doc.getProject(),
						target,
						iv, ov,
						librarianStep,
						librarianTool,
						false);

				doc.popVariables();
				
				return job;
			}
			catch (LocatedException e)
			{
				throw new BuildRuleException(e.getMessage() + "... whilst creating librarian job for " + libraryFile);
			}
			catch (BuildRuleException e)
			{
				throw new BuildRuleException(e.getMessage() + "... whilst creating librarian job for " + libraryFile);
			}
		}
		else
		{
			Logger2.getInstance().logRules("No job created for " + libraryFile + ": No inputs");
		}

		return null;
	}

	/**
	 * Builds the link job. Its switches come from configuration attributes and its library paths
	 * from project and global directories. Its inputs are the objects, the optional pre-link stamp
	 * and the dependency libraries. Its outputs are the binary and, for a DLL with an
	 * ImportLibrary, the import library.
	 */
	private static Job createLinkerJob(
			DocumentParser doc,
			List<BuildFile> objectFiles,
			List<BuildFile> libraryFiles,
			Job preJob,
			String binaryFile,
			Target target)
		throws LocatedException, BuildRuleException
	{
		doc.pushVariables();
		
		// Create named values for these files //

		Logger2.getInstance().logRules("Creating job for " + binaryFile);

		BuildFile bin = doc.getProject().resolveFile(target, binaryFile);
		
		XmlLineList switches = new XmlLineList();
		// The three choice switches use default -1, so an absent attribute warns and adds an empty
		// switch.
		switches.add(choiceValue(doc, "LinkIncremental", incrementalFlags, -1));
		switches.add(choiceValue(doc, "SubSystem", subsystemFlags, -1));
		switches.add(choiceValue(doc, "TargetMachine", machineFlags, -1));
		switches.add(conditionalValue(doc, "GenerateDebugInformation", "/DEBUG", "", false));
		
		// Add the import library switch only if one is configured //
		
		String importLibrary = doc.getVariable("configuration", "ImportLibrary");
		
		switches.add(importLibrary != null ?
				expandVariables(doc, "/IMPLIB:\"$(ImportLibrary)\"") :
				"");
		
		// The dependencies are added as a single expanded string.
		switches.add(expandVariables(
				doc, "$(AdditionalDependencies, optional)"));
		
		// Project library directories come first, with empty entries skipped. For example,
		// "lib\;;x/" gives two /LIBPATH switches, for "lib" and "x" after separator conversion.
		for (String d : expandVariables(doc, "$(AdditionalLibraryDirectories, optional)").split(";"))
		{
			String path = trimTrailingSlashes(FileUtil.toNativeSeparators(d));

			if (path.length() != 0)
			{
				switches.add("/LIBPATH:\"" + path + "\"");
			}
		}
		
		// The global directories may hold "$"-remapped paths from collectPaths.
		for (String path : libraryDirs)
		{
			if (path.length() != 0)
			{
				switches.add("/LIBPATH:\"" + path + "\"");
			}
		}

		// An output ending in .dll or .mll (case-sensitive) is linked with /DLL and, when
		// ImportLibrary is set, also declares its import library as an output.
		boolean isDll = bin.getName().endsWith(".dll") || bin.getName().endsWith(".mll");
		
		if (isDll)
		{
			switches.add("/DLL");
		}

		doc.setVariable("job", "switches", switches.join(" "));
		// Supplies $(stdlibs, optional) in the link command, so these system libraries are passed
		// to every link.
		doc.setVariable(
			"job",
			"stdlibs",
			"kernel32.lib user32.lib gdi32.lib winspool.lib comdlg32.lib advapi32.lib shell32.lib ole32.lib oleaut32.lib uuid.lib odbc32.lib odbccp32.lib");

		// Create inputs //

		List<ConfigEntry> iv = new LinkedList<ConfigEntry>();

		// Objects are tagged "in", the pre-link stamp "prelink", and dependency libraries "lib",
		// matching $(in.quoted) and $(lib...) in the linker arguments.
		for (BuildFile objectFile : objectFiles)
		{
			iv.add(new ConfigEntry("in", objectFile));
		}

		if (preJob != null)
		{
			iv.add(new ConfigEntry(
					"prelink",
					preJob.getOutput(0).getSetting()));
		}

		// Create libraries //

		if (libraryFiles != null)
		{
			for (BuildFile libraryFile : libraryFiles)
			{
				iv.add(new ConfigEntry("lib", libraryFile));
			}
		}
		else
		{
			Logger2.getInstance().warn("No dependencies defined for " + binaryFile);
		}
		
		// Create outputs list //
		
		List<ConfigEntry> ov = new LinkedList<ConfigEntry>();
		
		// The import library is listed before the binary. Both are outputs of the same job.
		if (isDll && importLibrary != null)
		{
			BuildFile impl = doc.getProject().resolveFile(target, expandVariables(doc, "$(ImportLibrary)"));

			ov.add(new ConfigEntry("implib", impl));
		}
		
		ov.add(new ConfigEntry("out", bin));

		// Push inputs and outputs to doc so they can be expanded //

		doc.defineFileResources("job", "in", iv);
		doc.defineFileResources("job", "out", ov);

		// Create job //

		Job
			job = new Job(
				doc,
				doc.getProject(),
				target,
				iv, ov,
				linkerStep,
				linkerTool,
				false);

		doc.popVariables();
		
		return job;
	}

	/**
	 * Returns trueValue only for a present value equal to "TRUE", ignoring case. Any other present
	 * value gives falseValue, and an absent value follows defaultIsTrue. For example,
	 * BufferSecurityChecks absent gives "/GS", and "false" gives "".
	 */
	private static String conditionalValue(
			DocumentParser doc,
			String key,
			String trueValue,
			String falseValue,
			boolean defaultIsTrue)
	{
		String value = doc.getVariable("configuration", key);

		if (value != null)
		{
			if (value.equalsIgnoreCase("TRUE"))
			{
				return trueValue;
			}
			else
			{
				return falseValue;
			}
		}
		else
		{
			if (defaultIsTrue)
			{
				return trueValue;
			}
			else
			{
				return falseValue;
			}
		}
	}

	/**
	 * Parses the attribute as an index into values. Non-numeric text and out-of-range indices
	 * throw. An absent attribute with default -1 warns and returns values[0] directly, skipping
	 * the checks. Entries starting with "Error" throw with their text. For example, WarningLevel
	 * "3" gives "/W3", while "7" fails with "Expected {0-4}".
	 */
	private static String choiceValue(
			DocumentParser doc,
			String key,
			String values[],
			int defaultValue)
		throws BuildRuleException
	{
		String value = doc.getVariable("configuration", key);
		
		int index;
		
		if (value != null)
		{
			try
			{
				index = Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				throw new BuildRuleException("Error evaluating " +
					key  +
					": " +
					e +
					": Expected {0-" +
					(values.length - 1) +
					"}");
			}
		}
		else
		{
			if (defaultValue == -1)
			{
				Logger2.getInstance().warn("Default value used for " + key);
				return values[0];
			}
			
			index = defaultValue;
		}

		if ((index < 0) || (index >= values.length))
		{
			throw new BuildRuleException("Illegal value '" +
				index +
				"' for " +
				key +
				": Expected {0-" +
				(values.length - 1) +
				"}");
		}

		if (values[index].startsWith("Error"))
		{
			throw new BuildRuleException(values[index] + "\n... whilst evaluating " + key);
		}
		
		return values[index];
	}

	// Applying xml to doc //

	private static void applyConfiguration(
			XmlElement config,
			Variables props)
		throws LocatedException
	{
		// Only attributes present on the element are copied. Absent ones keep any value already in
		// scope.
		copyAttribute("OutputDirectory", props, config);
		copyAttribute("IntermediateDirectory", props, config);
		copyAttribute("ConfigurationType", props, config);
		
		// OutDir and IntDir hold evaluated text, so these copies must follow the raw attribute
		// copies above.
		evaluatedCopy("OutputDirectory", "OutDir", props);
		evaluatedCopy("IntermediateDirectory", "IntDir", props);

		// Load all the tools //

		List<XmlElement> tools = config.getChildrenNamed("Tool");
		
		// Tools are applied in document order. When more than one tool sets the same key, such as
		// ProjectType, the last one wins.
		for (XmlElement tool : tools)
		{
			applyTool(props, tool);
		}
	}

	/**
	 * Evaluates the current value of srcKey once and stores the result as a plain string under
	 * destKey.
	 */
	private static void evaluatedCopy(String srcKey, String destKey, Variables props)
	{
		String value = props.lookup(null, srcKey).evaluate(null);
		props.putString(destKey, value);
	}

	/**
	 * Dispatches on the tool's Name. Compiler settings are copied as is. The linker, librarian and
	 * NMake tools also set ProjectType and require their output attribute. Event tools store
	 * CommandLine under the key createCommandJob reads. Tools with any other name are ignored.
	 */
	private static void applyTool(Variables attributes, XmlElement tool)
		throws LocatedException
	{
		String name = tool.getRequiredAttribute("Name");

		if (name.equals("VCCLCompilerTool"))
		{
			copyAttribute("Optimization"						, attributes, tool);
			copyAttribute("PreprocessorDefinitions"				, attributes, tool);
			copyAttribute("MinimalRebuild"						, attributes, tool);
			copyAttribute("BasicRuntimeChecks"					, attributes, tool);
			copyAttribute("RuntimeLibrary"						, attributes, tool);
			copyAttribute("UsePrecompiledHeader"				, attributes, tool);
			copyAttribute("WarningLevel"						, attributes, tool);
			copyAttribute("Detect64BitPortabilityProblems"		, attributes, tool);
			copyAttribute("DebugInformationFormat"				, attributes, tool);
			copyAttribute("AdditionalIncludeDirectories"		, attributes, tool);
			copyAttribute("ForcedIncludeFiles"					, attributes, tool);
			copyAttribute("ForceConformanceInForLoopScope"		, attributes, tool);
			copyAttribute("WarnAsError"							, attributes, tool);
			copyAttribute("RuntimeTypeInfo"						, attributes, tool);
			copyAttribute("BufferSecurityChecks"				, attributes, tool);
			copyAttribute("ExceptionHandling"					, attributes, tool);
		}
		else if (name.equals("VCLinkerTool"))
		{
			attributes.putString("ProjectType", "Linker");

			requireAttribute("OutputFile"						, attributes, tool);
			
			copyAttribute("LinkIncremental"						, attributes, tool);
			copyAttribute("GenerateDebugInformation"			, attributes, tool);
			copyAttribute("ProgramDatabaseFile"					, attributes, tool);
			copyAttribute("SubSystem"							, attributes, tool);
			copyAttribute("TargetMachine"						, attributes, tool);
			copyAttribute("AdditionalDependencies"				, attributes, tool);
			copyAttribute("AdditionalLibraryDirectories"		, attributes, tool);
			copyAttribute("ImportLibrary"						, attributes, tool);
		}
		else if (name.equals("VCLibrarianTool"))
		{
			attributes.putString("ProjectType", "Librarian");

			requireAttribute("OutputFile"						, attributes, tool);
		}
		else if (name.equals("VCNMakeTool"))
		{
			attributes.putString("ProjectType", "Make");

			// This check fails with its own message, carrying no element location, before
			// requireAttribute runs.
			if (tool.getAttribute("Output", null) == null)
			{
				throw new LocatedException("No output file defined for makefile project");
			}

			requireAttribute("Output"							, attributes, tool);
			// Copying Output to OutputFile lets loadProject's $(OutputFile) work for make projects
			// as well.
			evaluatedCopy("Output"								, "OutputFile", attributes);
			
			requireAttribute("BuildCommandLine"					, attributes, tool);
			copyAttribute("ReBuildCommandLine"					, attributes, tool);
			copyAttribute("CleanCommandLine"					, attributes, tool);
		}
		else if (name.equals("VCPreBuildEventTool"))
		{
			copyAttributeAs("CommandLine", "PreBuildCommandLine",
					attributes, tool);
		}
		else if (name.equals("VCPreLinkEventTool"))
		{
			copyAttributeAs("CommandLine", "PreLinkCommandLine",
					attributes, tool);
		}
		else if (name.equals("VCPostBuildEventTool"))
		{
			copyAttributeAs("CommandLine", "PostBuildCommandLine",
					attributes, tool);
		}
	}

	/**
	 * Like copyAttribute, but an absent attribute throws a LocatedException pointing at the tool
	 * element.
	 */
	private static void requireAttribute(
			String key,
			Variables attributes,
			XmlElement tool)
		throws LocatedException
	{
		String value = tool.getAttribute(key, null);

		if (value != null)
		{
			attributes.putString(key, value);
		}
		else
		{
			throw new LocatedException("Attribute " + key + " not found", tool);
		}
	}

	/**
	 * Leaves the variable untouched when the attribute is absent, so per-file configurations
	 * replace only what they set.
	 */
	private static void copyAttribute(String key, Variables attributes, XmlElement tool)
	{
		String value = tool.getAttribute(key, null);

		if (value != null)
		{
			attributes.putString(key, value);
		}
	}

	/**
	 * Stores the attribute under a different key. Here it is used to give each event tool's
	 * CommandLine a distinct name.
	 */
	private static void copyAttributeAs(String srcKey, String destKey, Variables attributes, XmlElement tool)
	{
		String value = tool.getAttribute(srcKey, null);

		if (value != null)
		{
			attributes.putString(destKey, value);
		}
	}
}
