package com.alvilia.imogen.solution;

import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.DatabaseSpec;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.NamedValue2;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.RemoteMode;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.ShellType;
import com.alvilia.imogen.StepList;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.ToolStep;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.FileChecksumSet;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.ExplicitJob;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.macros.MacroExpander;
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
 * Turns a Visual Studio .NET 2003 project file into a Project for one solution configuration. It
 * makes a compile job per C or C++ source, then one librarian, linker or make job, plus optional
 * pre-build, pre-link and post-build batch jobs. Tool definitions live in static fields built on
 * first use.
 */
public final class VcProjectLoader
{
	// Tool package and tools //

	private static ToolPackage toolPackage;

	private static BuildTool cCompileTool;
	private static ToolStep cCompileStep;

	private static BuildTool cppCompileTool;
	private static ToolStep cppCompileStep;

	private static BuildTool librarianTool;
	private static ToolStep librarianStep;

	private static BuildTool linkerTool;
	private static ToolStep linkerStep;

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
	 * Indexed by the project's numeric Optimization value. Index 4 is an Error entry that
	 * choiceValue rejects.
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
	 * Indexed by DebugInformationFormat; 0 and 5 add no switch.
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
	 * Indexed by BasicRuntimeChecks; 0 and 4 add no switch.
	 */
	private static final String runtimeCheckFlags[] =
	{
		"",
		"/RTCs",
		"/RTCu",
		"/RTC1",
		"",
	};

	private static final String runtimeLibraryFlags[] =
	{
			"/MT",
			"/MTd",
			"/MD",
			"/MDd",
			"/ML",
			"/MLd",
	};

	private static String exceptionFlags = "/EHsc";

	private static XmlLineList libraryDirs;
	private static String includeDirs[];

	/**
	 * Only used to detect index 1, /Yc. None of these reaches the command line.
	 */
	private static final String precompiledHeaderFlags[] =
	{
		"",
		"/Yc",
		"/YX",
		"/Yu",
	};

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

	private static final String warningFlags[] =
	{
			"/W0",
			"/W1",
			"/W2",
			"/W3",
			"/W4",
	};

	private static final TargetTypes vc71Types = TargetTypes.find("VC71");
	
	private static void initialize(Workspace project)
	{
		// A non-null properties map marks the tool package as built, so everything below runs once
		// per process. Include and library paths are therefore remapped against the workspace of
		// the first call only.
		if (properties == null)
		{
			properties = new Variables();
			
			try
			{
				// Get some initial properties //
				
				String vcDir = MacroExpander.expand("%(REG:HKLM\\SOFTWARE\\Microsoft\\VisualStudio\\7.1\\Setup\\VC\\ProductDir)");
				String vsDir = MacroExpander.expand("%(REG:HKLM\\SOFTWARE\\Microsoft\\VisualStudio\\7.1\\Setup\\VS\\ProductDir)");
				// vsDir is joined without a separator, so the registry value is expected to end
				// with a backslash. The same holds for vcDir in %(VC71)bin.
				String fsdkDir = vsDir + "SDK\\v1.1\\";
				
				properties.put("VCInstallDir", vcDir);
				properties.put("VSInstallDir", vsDir);
				properties.put("FrameworkSDKDir", fsdkDir);
				properties.put("FrameworkDir", "%(windir)\\Microsoft.NET\\Framework");
				properties.put("FrameworkVersion", "v1.1.4322");
				
				// The same values under the "FrameWork" spelling //
				
				properties.put("FrameWorkSDKDir", fsdkDir);
				properties.put("FrameWorkDir", "%(windir)\\Microsoft.NET\\Framework");
				properties.put("FrameWorkVersion", "v1.1.4322");
				
				// Get current environment variables //
				
				for (Map.Entry<String, String> entry : System.getenv().entrySet())
				{
					// Environment variables are stored last, so one with the same name as a key
					// above replaces that value.
					properties.put(entry.getKey(), entry.getValue());
				}
				
				// Look up the VC component directories //
				
				VcComponentsLoader components = new VcComponentsLoader(properties);
				
				// Initialize the tool package //
				
				toolPackage = new ToolPackage();
				toolPackage.setName("Visual Studio 2003");
				
				// Initialize include and library paths //
				
				includeDirs = collectPaths(project, components, "Include Dirs").toArray();
				libraryDirs = collectPaths(project, components, "Library Dirs");
				
				// Set up the environment //
				
				toolPackage.setEnvironment("VC71=" + vcDir + "\nPATH=" + components.get("Path Dirs") + ";%(PATH)");
				
				// Set the source //
				
				toolPackage.setSource(new FileChecksumSet(
					"win32",
					"C:\\Program Files\\Microsoft Visual Studio .NET 2003\\Vc7\\bin\\cl.exe",
					true));
				
				// Set the team //
				
				toolPackage.setTeam("");
				
				// Set up C compile tool //
				
				Tool compileTool = new Tool();
				compileTool.setCommand("%(VC71)bin\\cl.exe");
				// /Tc compiles the input as C whatever its extension. The C++ tool below uses /Tp
				// instead.
				compileTool.setArguments("/nologo /c /Fo\"$(out)\" $(target.cpp.includes) $(target.cpp.forcedIncludes) $(switches) /Tc\"$(in)\"");
				compileTool.setSkipLines(1);
				compileTool.setErrorScanner(MSErrors.class.getCanonicalName());
				
				StepList compileSteps = new StepList();
				compileSteps.setTool(toolPackage.getEnvironment());
				compileSteps.add(compileTool);
				
				List<DatabaseSpec> databases = new ArrayList<DatabaseSpec>();
				// Both compile tools share this one list. The file names contain the
				// IMOGEN_WORKER_HASH macro.
				databases.add(new DatabaseSpec("pdb", "$(out.dir)/vc8_%(IMOGEN_WORKER_HASH%8).pdb"));
				databases.add(new DatabaseSpec("idb", "$(out.dir)/vc8_%(IMOGEN_WORKER_HASH%8).idb"));
				
				cCompileTool = new BuildTool();
				cCompileTool.setName("C Compiler");
				cCompileTool.setTargetTypes(vc71Types);
				cCompileTool.setOutput(toolPackage);
				cCompileTool.setSteps(compileSteps);
				cCompileTool.setRequirements(new LinkedList());
				cCompileTool.setShellType(ShellType.Normal);
				cCompileTool.setDistribution(RemoteMode.Prefer);
				cCompileTool.setDatabases(databases);
				
				toolPackage.addTool(cCompileTool);
				
				// Set up C compile step //
				
				cCompileStep = new ToolStep();
				cCompileStep.shortDescription = "Compiling $(in)";
				cCompileStep.setTargetTypes(vc71Types);
				
				// Set up C++ compile tool //
				
				compileTool = new Tool();
				compileTool.setCommand("%(VC71)bin\\cl.exe");
				compileTool.setArguments("/nologo /c /Fo\"$(out)\" $(target.cpp.includes) $(target.cpp.forcedIncludes) $(switches) /Tp\"$(in)\"");
				compileTool.setSkipLines(1);
				compileTool.setErrorScanner(MSErrors.class.getCanonicalName());
				
				compileSteps = new StepList();
				compileSteps.setTool(toolPackage.getEnvironment());
				compileSteps.add(compileTool);
				
				cppCompileTool = new BuildTool();
				cppCompileTool.setName("C++ Compiler");
				cppCompileTool.setTargetTypes(vc71Types);
				cppCompileTool.setOutput(toolPackage);
				cppCompileTool.setSteps(compileSteps);
				cppCompileTool.setRequirements(new LinkedList());
				cppCompileTool.setShellType(ShellType.Normal);
				cppCompileTool.setDistribution(RemoteMode.Prefer);
				cppCompileTool.setDatabases(databases);
				
				toolPackage.addTool(cppCompileTool);
				
				// Set up C++ compile step //
				
				cppCompileStep = new ToolStep();
				cppCompileStep.shortDescription = "Compiling $(in)";
				cppCompileStep.setTargetTypes(vc71Types);
				
				// Set up librarian tool //
				
				Tool libTool = new Tool();
				libTool.setCommand("%(VC71)bin\\lib.exe");
				libTool.setArguments("/nologo /OUT:\"$(out)\" $(in.quoted)");
				
				StepList linkSteps = new StepList();
				linkSteps.setTool(toolPackage.getEnvironment());
				linkSteps.add(libTool);
				
				libTool.setErrorScanner(MSErrors.class.getCanonicalName());
				
				List<DatabaseSpec> emptyDatabases = Collections.emptyList();
				
				librarianTool = new BuildTool();
				librarianTool.setName("Librarian");
				librarianTool.setTargetTypes(vc71Types);
				librarianTool.setOutput(toolPackage);
				librarianTool.setSteps(linkSteps);
				librarianTool.setRequirements(new LinkedList());
				// Library and link steps always run locally, whereas compiles prefer remote
				// distribution.
				librarianTool.setDistribution(RemoteMode.Never);
				librarianTool.setDatabases(emptyDatabases);
				
				toolPackage.addTool(librarianTool);
				
				// Set up the librarian step //
				
				librarianStep = new ToolStep();
				librarianStep.shortDescription = "Linking $(out)";
				librarianStep.setTargetTypes(vc71Types);
				
				// Set up linker tool //
				
				libTool = new Tool();
				libTool.setCommand("%(VC71)bin\\link.exe");
				// switches and stdlibs are filled per job in createLinkerJob.
				libTool.setArguments("/NOLOGO /OUT:\"$(out)\" $(switches) $(in.quoted) $(lib,ifdef,lib.quoted) $(stdlibs, optional)");
				libTool.setArgumentsScanner(LinkerScanner.class.getCanonicalName());
				libTool.setErrorScanner(MSErrors.class.getCanonicalName());
				
				linkSteps = new StepList();
				linkSteps.setTool(toolPackage.getEnvironment());
				linkSteps.add(libTool);
				
				linkerTool = new BuildTool();
				linkerTool.setName("Linker");
				linkerTool.setTargetTypes(vc71Types);
				linkerTool.setOutput(toolPackage);
				linkerTool.setSteps(linkSteps);
				linkerTool.setRequirements(new LinkedList());
				linkerTool.setDistribution(RemoteMode.Never);
				
				toolPackage.addTool(linkerTool);
				
				linkerStep = new ToolStep();
				linkerStep.shortDescription = "Linking $(out)";
				linkerStep.setTargetTypes(vc71Types);
			}
			catch (LocatedException e)
			{
				throw new BuildException(e);
			}
		}
	}

	private static XmlLineList collectPaths(Workspace project, VcComponentsLoader components, String name)
	{
		String pathString = components.get(name);
		
		String paths[] = pathString.split(";");
		
		XmlLineList list = new XmlLineList();
		
		for (String p : paths)
		{
			try
			{
				File pf = new File(p);
				
				p = pf.getCanonicalPath();
				
				// Paths inside the workspace have the workspace part replaced by '$'. If
				// getWorkspacePath() is C:\ws, then C:\ws\sdk\inc becomes $\sdk\inc.
				if (p.startsWith(project.getWorkspacePath()))
				{
					String old = p;
					p = "$" + p.substring(project.getWorkspacePath().length());
					
					Logger2.getInstance().verbose("Remapped " + old + " to " + p);
				}
				
				list.add(trimTrailingSlashes(p));
			}
			catch (IOException e)
			{
				throw new BuildException(e);
			}
		}
		
		return list;
	}
	
	private static String trimTrailingSlashes(String p)
	{
		// Strips every trailing '/' or '\'. "C:\inc\\" gives "C:\inc", and a path made only of
		// slashes gives an empty string.
		while (p.endsWith("/") || p.endsWith("\\"))
		{
			p = p.substring(0, p.length() - 1);
		}
		
		return p;
	}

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

		// Only the Win32 platform is matched: solution configuration Debug selects the project
		// configuration named "Debug|Win32".
		String projectConfig = solutionConfig + "|Win32";

		try
		{
			// Create document //

			DocumentParser doc = DocumentParser.newProcessor(workspace, projectName, solutionConfig, configTarget, false);
			
			doc.pushVariables();

			doc.setVariable(null, "ConfigurationName", solutionConfig);
			doc.getVariables().merge(properties);

			// Add properties for this project //
			
			putPathProperties("Project", "$/" + projectName, doc.getVariables());
			
			XmlElement root = doc.getRootElement();

			XmlElement projectConfigurations = root.getChild("Configurations");

			List<XmlElement> children = projectConfigurations.getChildrenNamed("Configuration");

			boolean found = false;

			for (XmlElement configuration : children)
			{
				String name = configuration.getRequiredAttribute("Name");

				// The first configuration with that exact name wins, and later duplicates are
				// ignored.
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
			// Include order is the search order given to cl: the project directory first, then the
			// project's AdditionalIncludeDirectories, then the installed include directories.
			includes.add("/I.");
			
			addIncludes(doc, includes, "AdditionalIncludeDirectories", "/I");
			addDirectoryArguments(doc, includes, includeDirs, "/I");

			XmlLineList forcedIncludes = new XmlLineList();
			addIncludes(doc, forcedIncludes, "ForcedIncludeFiles", "/FI");

			doc.setVariable("target", "cpp.includes", includes.join(" "));
			doc.setVariable("target", "cpp.forcedIncludes", forcedIncludes.join(" "));

			// Create new project //

			ProjectOutputs project = new ProjectOutputs();
			
			project.setName(projectName);
			project.setCache(workspace);
			project.setDirectory(FileUtil.getDirectory(projectName));

			if (configTarget != null)
			{
				project.setConfigurations(configTarget.getEnvironment());
				project.setConfiguration(configTarget.getWorkspace());
			}
			else
			{
				project.setConfigurations(SolutionParser.configurations);
				project.setConfiguration(SolutionParser.variables);
			}
			
			// Add a build target to this project //

			String filename = expandVariables(doc, "$(OutputFile)");
			
			putPathProperties("Target", "$/" + FileUtil.getDirectory(projectName) + filename, doc.getVariables());
			
			Target target = new Target();
			target.setProject(project);
			target.setFilename(filename);
			target.setScanners(createScanners(FileUtil.getDirectory(projectName), includes));
			target.markExport(true);
			target.setTypes(vc71Types);
			
			project.addTarget(target);

			// Create pre-build commands //

			createCommandJob(doc, target, "PreBuild", "PreBuildCommandLine", null, null);

			// Add source jobs //

			XmlElement files = root.getChild("Files");
			
			List<Resource> libraryInputs = new LinkedList<Resource>();

			// Makefile projects build through their own command, so no compile jobs are made and
			// libraryInputs stays empty.
			if (!type.equals("Make"))
			{
				addSourceJobs(doc, target, files, projectConfig, libraryInputs);
			}

			// Create pre-link commands //

			com.alvilia.imogen.builder.jobs.BuildJob pre = createCommandJob(
					doc,
					target,
					"PreLink",
					"PreLinkCommandLine",
					libraryInputs,
					null);

			// Create main link command //

			com.alvilia.imogen.builder.jobs.BuildJob task = null;

			if (type.equals("Linker"))
			{
				// The project's entry in SolutionParser.projects supplies the libraries to link. A
				// null entry only logs a warning in createLinkerJob.
				task = createLinkerJob(doc, libraryInputs, SolutionParser.projects.get(projectName), pre, filename, target);
			}
			else if (type.equals("Librarian"))
			{
				task = createLibrarianJob(doc, libraryInputs, pre, filename, target);
			}
			else if (type.equals("Make"))
			{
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
				throw new LocatedException("Unknown project type", root);
			}

			target.setTask(task);

			// Create post-build commands //

			List<Resource> postBuildInputs = new LinkedList<Resource>();
			// The post-build job takes the target's output as input, so it is ordered after the
			// main task.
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
			// The location is dropped, and the message gains the project and configuration.
			throw new BuildRuleException(e.getMessage() + "\n... whilst parsing " + projectName + " (" + solutionConfig + ")");
		}
	}

	private static BuildJob createCommandJob(
			DocumentParser doc,
			Target target,
			String jobName,
			String key,
			List<Resource> inputs,
			Resource output)
		throws LocatedException, BuildRuleException
	{
		// An absent command line means no batch file and no job, and the caller receives null.
		String commandLine = doc.getVariable(null, key);
		
		if (commandLine == null)
		{
			return null;
		}

		Logger2.getInstance().logRules("Creating job for " + target + " " + jobName);

		// Write a .bat file to the output path //

		String filename = "$(IntDir)/" + jobName + ".bat";
		// With IntDir Debug this gives Debug/PreBuild.bat. The file is written below the workspace
		// path, prefixed with the target's name.
		filename = expandVariables(doc, filename);

		String path = doc.getProject().getWorkspacePath() + FileUtil.normalizePath(File.separator + target.getName() + filename);

		File file = new File(path);
		FileWriter out = null;

		try
		{
			FileUtil.makeDirectories(FileUtil.getDirectory(path));
			
			out = new FileWriter(file);
			PrintWriter print = new PrintWriter(out);
			print.println(expandVariables(doc, commandLine));
			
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
					
					// The file time is set from Crc64.updateString over the unexpanded command
					// text, so rewriting an unchanged command keeps the same time and a different
					// command normally changes it. A change that only alters the expanded
					// variables leaves the time as it was. The mask keeps 36 bits, so the time is
					// at most 68,719,476,735 ms after the epoch, about 795 days. It runs after
					// close so that the write cannot overwrite it.
					if (!file.setLastModified(Crc64.updateString(0L, commandLine) & 0xfffffffffL))
					{
						Logger2.getInstance().warn("Couldn't set modified time for " + file);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Create the steps //

		StepList steps = new StepList();
		steps.setTool(toolPackage.getEnvironment());

		Tool pre = new Tool();
		pre.setCommand(filename);
		pre.setArguments("");

		steps.add(pre);

		Workspace project = doc.getProject();

		// A command with no declared output gets a touch file in $(IntDir), e.g. PreBuild.touch,
		// as its output. This gives the job a file to depend on and to be depended on.
		if (output == null)
		{
			Tool stamp = new Tool();
			String target2 = "$(IntDir)/" + jobName + ".touch";
			target2 = expandVariables(doc, target2);

			stamp.setCommand("touch");
			stamp.setArguments(target2);

			steps.add(stamp);

			output = project.resolveFile(target, target2);
		}

		// Create explicit task //

		ExplicitJob job = new ExplicitJob();

		List<NamedValue2<Resource>> inv = new LinkedList<NamedValue2<Resource>>();

		if (inputs != null)
		{
			for (Resource input : inputs)
			{
				inv.add(new NamedValue2<Resource>("", input));
			}
		}

		List<NamedValue2<Resource>> ouv = new LinkedList<NamedValue2<Resource>>();
		output.setJob(job);
		ouv.add(new NamedValue2<Resource>("", output));

		job.setCommands(steps.getTool());
		job.setWorkingDirectory(target.getName());
		job.setSummary(target.getOutputName() + " " + jobName);
		job.steps = steps;
		job.setInputs(inv);
		job.setOutputs(ouv);

		// Scan for dependencies //

		job.scanDependencies(doc, project);

		project.addJob(job);

		return job;
	}

	/** Expands variables until the value no longer contains '$' or stops changing. */

	private static String expandVariables(DocumentParser doc, String value)
		throws LocatedException
	{
		// Repeated passes handle values that expand to further variables. For example, $(IntDir)
		// may give text still holding $(ConfigurationName), which the next pass replaces. A value
		// that evaluates to itself is returned as it is, '$' included.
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

	private static void putPathProperties(String prefix, String value, Variables properties)
	{
		// Separators become backslashes first. Then five keys are set: <prefix>Dir, Name, Path,
		// FileName and Ext. For prefix Project and "$/game/game.vcproj", ProjectPath is
		// "$\game\game.vcproj".
		value = value.replace("/", "\\");
		
		properties.put(prefix + "Dir", FileUtil.getDirectory(value));
		properties.put(prefix + "Name", FileUtil.getBaseName(value));
		properties.put(prefix + "Path", value);
		properties.put(prefix + "FileName", FileUtil.getFileName(value));
		properties.put(prefix + "Ext", FileUtil.getExtension(value));
	}

	private static ReferenceScanners createScanners(
			String directory,
			XmlLineList includes)
	{
		ReferenceScanners scanners = new ReferenceScanners();

		CppScanner cppScanner = new CppScanner(
			includes.join(" "),
			sourceExtensions,
			directory);
		
		// Every source and header extension shares one CppScanner built from the same /I list the
		// compiler gets.
		for (int i = 0; i < sourceExtensions.length; i++)
		{
			scanners.put(sourceExtensions[i], cppScanner);
		}

		return scanners;
	}

	private static void addSourceJobs(
			DocumentParser doc,
			Target target,
			XmlElement element,
			String configName,
			List<Resource> outputs)
		throws LocatedException, BuildRuleException
	{
		// Iterate through each source file //

		for (XmlElement childElement : element.getChildren())
		{
			if (childElement.getName().equals("Filter"))
			{
				// Filter elements are folders, so they are walked recursively to any depth.
				addSourceJobs(doc, target, childElement, configName, outputs);
			}
			else if (childElement.getName().equals("File"))
			{
				String filename = childElement.getRequiredAttribute("RelativePath");

				String fileExtension = FileUtil.getExtension(filename);

				// Only these extensions are compiled, and the test is case-sensitive. Headers and
				// other files produce no job.
				if (fileExtension.equals("cpp") ||
					fileExtension.equals("cxx") ||
					fileExtension.equals("c++") ||
					fileExtension.equals("c"))
				{
					// Create a task for the src //
					
					doc.pushVariables();

					// Load the file configuration //

					String filenameCBackSlash = FileUtil.normalizePath(childElement.getRequiredAttribute("RelativePath"));

					List<XmlElement> fileConfigs = childElement.getChildrenNamed("FileConfiguration");

					for (XmlElement fileConfig : fileConfigs)
					{
						// Only a FileConfiguration whose Name equals the full project
						// configuration, e.g. "Debug|Win32", overrides the settings.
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

					// The suffix test is case-sensitive. A .c file gets the C compiler and skips
					// the C++-only switches below.
					boolean isC = filenameCBackSlash.endsWith(".c");

					// No compile job is created for a file that creates the precompiled header //

					boolean onlyLink = choiceValue(doc, "UsePrecompiledHeader", precompiledHeaderFlags, -1).
						equals("/Yc");

					if (!onlyLink)
					{
						// Create switches //

						String baseName = expandVariables(doc, "$(IntermediateDirectory)") +
							"/" +
							FileUtil.stripExtension(FileUtil.getFileName(filenameCBackSlash));

						XmlLineList switches = new XmlLineList();
						switches.add(choiceValue(doc, "Optimization", optimizationFlags, -1));
						switches.add(choiceValue(doc, "BasicRuntimeChecks", runtimeCheckFlags, -1));

						// BufferSecurityChecks is on unless it is set to something other than
						// TRUE.
						switches.add(conditionalValue(doc, "BufferSecurityChecks", "/GS", "", true));
						// An absent RuntimeLibrary uses index 4, /ML.
						switches.add(choiceValue(doc, "RuntimeLibrary", runtimeLibraryFlags, 4));
						switches.add(conditionalValue(doc, "Detect64BitPortabilityProblems", "/Wp64", "", false));

						switches.add(choiceValue(doc, "WarningLevel", warningFlags, -1));
						switches.add(conditionalValue(doc, "WarnAsError", "/WX", "", false));
						switches.add(conditionalValue(doc, "MinimalRebuild", "/Gm", "", false));

						if (!isC)
						{
							switches.add(conditionalValue(doc, "ExceptionHandling", exceptionFlags, "", true));
							switches.add(conditionalValue(doc, "ForceConformanceInForLoops", "/Zc:forScope", "", false));
							switches.add(conditionalValue(doc, "RuntimeTypeInfo", "/GR", "", false));
						}

						String preprocessorDefinitions = doc.getVariable(
								"configuration",
								"PreprocessorDefinitions");

						// Each ';'-separated entry becomes its own switch, so "WIN32;_DEBUG" gives
						// /D "WIN32" /D "_DEBUG".
						String definitions[] = preprocessorDefinitions.split(";");
						for (String s : definitions)
						{
							switches.add("/D \"" + s + "\"");
						}
						
						switches.add("/D \"_MBCS\"");

						String debugInformation = choiceValue(doc, "DebugInformationFormat", debugFlags, -1);
						switches.add(debugInformation);

						// Only format 4, /ZI, also names the program database with /Fd.
						boolean incremental = debugInformation.equalsIgnoreCase("/ZI");

						if (incremental)
						{
							switches.add("/Fd\"%(pdb)\"");
						}
						
						// A ForcedIncludeFiles value of $(NOINHERIT) clears the forced includes
						// set for the target.
						if (doc.evaluate("$(ForcedIncludeFiles, optional)").equalsIgnoreCase("$(NOINHERIT)"))
						{
							doc.setVariable("target", "cpp.forcedIncludes", "");
						}

						List<NamedValue2<Resource>> iv = new LinkedList<NamedValue2<Resource>>();
						List<NamedValue2<Resource>> ov = new LinkedList<NamedValue2<Resource>>();

						doc.putString("job", "switches", switches.join());

						// Create inputs //

						Resource in = doc.getProject().resolveFile(target, filenameCBackSlash);

						// A listed source file that is missing stops the whole project load.
						if (!in.isPresent())
						{
							throw new LocatedException("The source file '" + filenameCBackSlash + "' does not exist!");
						}

						iv.add(new NamedValue2<Resource>("in", in));

						// Create outputs //

						Resource out = doc.getProject().resolveFile(target, baseName + ".obj");

						// Each object is collected for the librarian or linker job.
						outputs.add(out);
						ov.add(new NamedValue2<Resource>("out", out));

						// Push inputs and outputs //

						doc.putResources("job", "in", iv);
						doc.putResources("job", "out", ov);

						// Create the job //

						BuildTool tool = new BuildTool(doc, isC ? cCompileTool : cppCompileTool);
						ToolStep step = isC ? cCompileStep : cppCompileStep;

						new com.alvilia.imogen.builder.jobs.BuildJob(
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
			
			arguments.add(prefix + "\"" + trimTrailingSlashes(XmlLineList.toLocalPath(path)) + "\"");
		}
	}

	private static com.alvilia.imogen.builder.jobs.BuildJob createLibrarianJob(
			DocumentParser doc,
			List<Resource> objectFiles,
			BuildJob preJob,
			String libraryFile,
			Target target)
		throws BuildRuleException
	{
		// With no object files, no librarian job is made and null is returned.
		if (objectFiles.size() > 0)
		{
			try
			{
				doc.pushVariables();
				
				// Create named values for these files //

				Logger2.getInstance().logRules("Creating job for " + libraryFile);

				List<NamedValue2<Resource>> iv = new LinkedList<NamedValue2<Resource>>();

				for (Resource objectFile : objectFiles)
				{
					iv.add(new NamedValue2<Resource>("in", objectFile));
				}

				if (preJob != null)
				{
					// The pre-link job's first output becomes an extra input, so the library is
					// built after that job.
					iv.add(new NamedValue2<Resource>(
							"prelink",
							preJob.getOutput(0).getValue()));
				}

				List<NamedValue2<Resource>> ov = new LinkedList<NamedValue2<Resource>>();

				Resource output = doc.getProject().resolveFile(target, libraryFile);

				ov.add(new NamedValue2<Resource>("out", output));

				// Push to doc //

				doc.putResources("job", "in", iv);
				doc.putResources("job", "out", ov);

				com.alvilia.imogen.builder.jobs.BuildJob
					job = new com.alvilia.imogen.builder.jobs.BuildJob(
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

	private static BuildJob createLinkerJob(
			DocumentParser doc,
			List<Resource> objectFiles,
			List<Resource> libraryFiles,
			BuildJob preJob,
			String binaryFile,
			Target target)
		throws LocatedException, BuildRuleException
	{
		doc.pushVariables();
		
		// Create named values for these files //

		Logger2.getInstance().logRules("Creating job for " + binaryFile);

		Resource bin = doc.getProject().resolveFile(target, binaryFile);
		
		XmlLineList switches = new XmlLineList();
		switches.add(choiceValue(doc, "LinkIncremental", incrementalFlags, -1));
		switches.add(choiceValue(doc, "SubSystem", subsystemFlags, -1));
		switches.add(choiceValue(doc, "TargetMachine", machineFlags, -1));
		switches.add(conditionalValue(doc, "GenerateDebugInformation", "/DEBUG", "", false));
		
		// Add the import library switch only if one is configured //
		
		String importLibrary = doc.getVariable("configuration", "ImportLibrary");
		
		// /IMPLIB is added only when ImportLibrary is set; otherwise an empty entry is added.
		switches.add(importLibrary != null ?
				expandVariables(doc, "/IMPLIB:\"$(ImportLibrary)\"") :
				"");
		
		switches.add(expandVariables(
				doc, "$(AdditionalDependencies, optional)"));
		
		for (String d : expandVariables(doc, "$(AdditionalLibraryDirectories, optional)").split(";"))
		{
			String path = trimTrailingSlashes(XmlLineList.toLocalPath(d));

			// Empty entries, e.g. from an unset value, add no /LIBPATH.
			if (path.length() != 0)
			{
				switches.add("/LIBPATH:\"" + path + "\"");
			}
		}
		
		for (String d : libraryDirs)
		{
			String path = d;

			if (path.length() != 0)
			{
				switches.add("/LIBPATH:\"" + path + "\"");
			}
		}

		// An output ending in .dll or .mll (case-sensitive) is linked with /DLL and also declares
		// its import library as an output.
		boolean isDll = bin.getLabel().endsWith(".dll") || bin.getLabel().endsWith(".mll");
		
		if (isDll)
		{
			switches.add("/DLL");
		}

		doc.setVariable("job", "switches", switches.join(" "));
		doc.setVariable(
			"job",
			"stdlibs",
			"kernel32.lib user32.lib gdi32.lib winspool.lib comdlg32.lib advapi32.lib shell32.lib ole32.lib oleaut32.lib uuid.lib odbc32.lib odbccp32.lib");

		// Create inputs //

		List<NamedValue2<Resource>> iv = new LinkedList<NamedValue2<Resource>>();

		for (Resource objectFile : objectFiles)
		{
			iv.add(new NamedValue2<Resource>("in", objectFile));
		}

		if (preJob != null)
		{
			iv.add(new NamedValue2<Resource>(
					"prelink",
					preJob.getOutput(0).getValue()));
		}

		// Create libraries //

		if (libraryFiles != null)
		{
			for (Resource libraryFile : libraryFiles)
			{
				iv.add(new NamedValue2<Resource>("lib", libraryFile));
			}
		}
		else
		{
			Logger2.getInstance().warn("No dependencies defined for " + binaryFile);
		}
		
		// Create outputs list //
		
		List<NamedValue2<Resource>> ov = new LinkedList<NamedValue2<Resource>>();
		
		if (isDll)
		{
			Resource impl = doc.getProject().resolveFile(target, expandVariables(doc, "$(ImportLibrary)"));

			ov.add(new NamedValue2<Resource>("implib", impl));
		}
		
		ov.add(new NamedValue2<Resource>("out", bin));

		// Push inputs and outputs to doc so they can be expanded //

		doc.putResources("job", "in", iv);
		doc.putResources("job", "out", ov);

		// Create job //

		com.alvilia.imogen.builder.jobs.BuildJob
			job = new com.alvilia.imogen.builder.jobs.BuildJob(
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
			// Only TRUE, in any case, counts as set. Any other present value, e.g. "1" or "FALSE",
			// gives falseValue. An absent key falls back to defaultIsTrue.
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
	 * Maps a numeric attribute to an entry of values; "3" for WarningLevel gives /W3. An absent
	 * key uses defaultValue's entry, or values[0] with a warning when defaultValue is -1.
	 * Non-numbers, out-of-range indexes and entries starting with Error throw.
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
				// This return skips the range check and the Error check below, so values[0] of
				// every table must be a usable switch.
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

		// Entries beginning with Error mark in-range indexes that are still refused. For example,
		// Optimization 4 throws with that text.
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
		copyAttribute("OutputDirectory", props, config);
		copyAttribute("IntermediateDirectory", props, config);
		copyAttribute("ConfigurationType", props, config);
		
		// OutDir and IntDir hold the evaluated directory text used by $(IntDir) in batch and stamp
		// paths.
		evaluatedCopy("OutputDirectory", "OutDir", props);
		evaluatedCopy("IntermediateDirectory", "IntDir", props);

		// Load all the tools //

		List<XmlElement> tools = config.getChildrenNamed("Tool");
		
		for (XmlElement tool : tools)
		{
			applyTool(props, tool);
		}
	}

	private static void evaluatedCopy(String srcKey, String destKey, Variables props)
	{
		String value = props.get(null, srcKey).evaluate(null);
		props.put(destKey, value);
	}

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
		}
		else if (name.equals("VCLinkerTool"))
		{
			// ProjectType comes from whichever linker, librarian or make tool appears last in the
			// configuration.
			attributes.put("ProjectType", "Linker");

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
			attributes.put("ProjectType", "Librarian");

			requireAttribute("OutputFile"						, attributes, tool);
		}
		else if (name.equals("VCNMakeTool"))
		{
			attributes.put("ProjectType", "Make");

			if (tool.getAttribute("Output", null) == null)
			{
				throw new LocatedException("No output file defined for makefile project");
			}

			requireAttribute("Output"							, attributes, tool);
			// Output is also stored as OutputFile, so loadProject reads one key for every project
			// type.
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

	private static void requireAttribute(
			String key,
			Variables attributes,
			XmlElement tool)
		throws LocatedException
	{
		String value = tool.getAttribute(key, null);

		if (value != null)
		{
			attributes.put(key, value);
		}
		else
		{
			throw new LocatedException("Attribute " + key + " not found", tool);
		}
	}

	private static void copyAttribute(String key, Variables attributes, XmlElement tool)
	{
		String value = tool.getAttribute(key, null);

		if (value != null)
		{
			attributes.put(key, value);
		}
	}

	private static void copyAttributeAs(String srcKey, String destKey, Variables attributes, XmlElement tool)
	{
		String value = tool.getAttribute(srcKey, null);

		if (value != null)
		{
			attributes.put(destKey, value);
		}
	}
}
