package com.alvilia.imogen.macro.config;

import com.alvilia.imogen.Command;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.CommandList;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.ProjectTarget;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.job2.ExplicitJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.xml.ElementException;
import com.alvilia.imogen.xml.ParserRegistry;
import com.alvilia.imogen.xml.XmlElement;
import com.alvilia.imogen.scanners.ReferenceScanners;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses supply the environment macros through createEnvironment.
 */
abstract public class VcProjectParser
{
	/*
	 * Parses the vcproj file and returns a ProjectTarget object that represents the contents
	 */
	static public ProjectTarget parse(Workspace prContext, String szFilename, String projectSection, Target targetSettings) throws BuildRuleException
	{
		Logger2.getInstance().notifyListener("Parsing " + szFilename + ", " + projectSection);
		try
		{
			DocumentParser evaluator = ParserRegistry.getInstance().load(prContext, szFilename, projectSection, targetSettings, false);
			
			VcProjectParser parser;
			XmlElement rootElement = evaluator.getRootElement();
			if(rootElement.getName().equals("VisualStudioProject"))
			{
				// project type check
				String version = rootElement.getRequiredAttribute("ProjectType");
				if(!version.equals("Visual C++"))
					throw new ElementException("Project is not C++");

				// check version
				version = rootElement.getRequiredAttribute("Version");
				// Only version "7.10" is accepted.
				if(!version.equals("7.10"))
					throw new BuildRuleException("VisualStudioProject version '" + version + "' not supported, expected 7.1, 8.0 or 9.0");

				// create parser
				parser = new FileConfigSection(prContext, szFilename, projectSection, targetSettings, evaluator);
			}
			else
			{
				throw new ElementException("The root node of a .vcproj should be <VisualStudioProject>, not <" + rootElement.getName() + ">");
			}
			
			return parser.buildProject();
		}
		catch (Throwable t)
		{
			// Any error, including runtime ones, is rethrown with the file and section appended;
			// only the message is carried over.
			throw new BuildRuleException(t.getMessage() + "\n... whilst parsing " + szFilename + " (" + projectSection + ")");
		}
	}
	
	/**
	 * The vcproj parser
	 */
	VcProjectParser(Workspace prContext, String szFilename, String projectSection, Target targetSettings, DocumentParser evaluator) 
	{
		// store construction parameters
		buildContext = prContext;
		projectName = szFilename;
		configurationName = projectSection;
		settings = targetSettings;
		this.evaluator = evaluator;
		// Configurations are named "Name|Platform" and only Win32 ones are matched, e.g. "Debug"
		// becomes "Debug|Win32".
		platformConfigKey = configurationName + "|Win32";
	}
	
	/**
	 * Builds the project target and the jobs of the selected configuration.
	 */
	private ProjectTarget buildProject() throws ElementException
	{
		try
		{
			XmlElement projectElement = evaluator.getRootElement();
			evaluator.pushVariables();
			// ConfigurationName is set before the environment and configuration are copied, so
			// their macros can refer to it.
			evaluator.setVariable(null, "ConfigurationName", configurationName);
	
			// add the environment variables
			evaluator.getVariables().putAll(createEnvironment());
			
			// add the $(ProjectDir)/$(ProjectName) variables
			addPathProperties("Project", "$/" + projectName, evaluator.getVariables());
			
			// find and copy the configuration
			XmlElement configurationsContainer = projectElement.getRequiredChild("Configurations");
			boolean foundConfiguration = false;
			for(XmlElement configuration : configurationsContainer.getChildrenNamed("Configuration"))
			{
				// The first configuration whose name matches wins, and the rest are not looked at.
				if(configuration.getRequiredAttribute("Name").equals(platformConfigKey))
				{
					copyToolSettings(configuration, evaluator.getVariables());
					foundConfiguration = true;
					break;
				}
			}
			
			if(!foundConfiguration)
				throw new ElementException("Configuration '" + configurationName + "' not found", configurationsContainer);
			
			// check the type of ouput we expect:
			String projectType = expandMacros(evaluator, "$(ProjectType)");
	
			// Build the include switches:
			XmlLineList includes = new XmlLineList();
			
			// and the current directory:
			includes.add("/I.");
	
			addIncludes(includes, "AdditionalIncludeDirectories", "/I");
	
			XmlLineList forcedIncludes = new XmlLineList();
			addIncludes(forcedIncludes, "ForcedIncludeFiles", "/FI");
	
			evaluator.setVariable("target", "cpp.includes", includes.join(" "));
			evaluator.setVariable("target", "cpp.forcedIncludes", forcedIncludes.join(" "));
	
			// create the target first
			// this needs to be done as everything else is inside of it
			ProjectTarget prTarget = new ToolListing(this);
			prTarget.setName(projectName);
			prTarget.setWorkspace(buildContext);
			prTarget.setDirectory(FileUtil.getDirectory(projectName));
	
			// Use the tools and environment of the given settings, or the defaults if none were given.
			if(settings != null)
			{
				prTarget.setTools(settings.getTools());
				prTarget.setEnvironment(settings.getEnvironment());
			}
			else
			{
				prTarget.setTools(VcDefaults.tools);
				prTarget.setEnvironment(VcDefaults.environment);
			}
	
			String outputFile = expandMacros(evaluator, "$(OutputFile)");
			// The Target* variables are derived from the expanded output file, taken relative to
			// the project's directory.
			addPathProperties("Target", "$/" + FileUtil.getDirectory(projectName) + outputFile, evaluator.getVariables());
	
			// the exported target that holds the project's output
			Target exportTarget = new Target();
			exportTarget.setParent(prTarget);
			exportTarget.setFilename(outputFile);
			FileUtil.getDirectory(projectName);
			exportTarget.setScanners(new ReferenceScanners());
			exportTarget.markExport(true);
			exportTarget.setTargetType(TargetTypes.DEFAULT);
			
			prTarget.addTarget(exportTarget);
			
			// pre-build step
			createJob(exportTarget, "PreBuild", "PreBuildCommandLine", null, null);
	
			// examine filter build rules
			XmlElement filesElement = projectElement.getRequiredChild("Files");
	
			// Create a source job for each file in the project that is a source file
			List sourceInputs = new LinkedList();
			// Make projects get no source jobs, so sourceInputs stays empty for them.
			if(!projectType.equals("Make"))
			{
				addSourceJobs(exportTarget, filesElement, platformConfigKey, sourceInputs);
			}
	
			// pre-link step, which depends on all object files
			Job prepLinkJob = createJob(exportTarget, "PreLink", "PreLinkCommandLine", sourceInputs, null);
			
			Job finalJob = null; 
			if(projectType.equals("Linker"))
			{
				VcDefaults.projects.get(projectName);
				
				finalJob = createLinkJob(outputFile, exportTarget);
			}
			else
			if(projectType.equals("Librarian"))
			{
				finalJob = createLibrarianJob(sourceInputs, prepLinkJob, outputFile, exportTarget);
			}
			else
			if(projectType.equals("Make"))
			{
 				// A make job's output is the project's output file itself, so it gets no touch
 				// file.
 				finalJob = createJob(exportTarget, "Make", "BuildCommandLine", null, buildContext.resolveFile(exportTarget, outputFile));
			}
			else
			{
			    throw new ElementException("Unknown project type", projectElement);
			}
			
			exportTarget.setJob(finalJob);
			
			// post-build step depends on the target's runner
			List list2 = new LinkedList();
			// The post-build step takes the target's runner as input, so it is ordered after the
			// final job.
			list2.add(exportTarget.createRunner());
			createJob(exportTarget, "PostBuild", "PostBuildCommandLine", list2, null);
			
			evaluator.popVariables();
	
			// and finish with a blank line.
			Logger2.getInstance().notifyListener("");
			return prTarget;
		}
		catch(BuildRuleException ex)
		{ 
			// Build rule errors are rethrown as element errors, keeping only the message.
			throw new ElementException(ex.getMessage());
		}
	}
	
	/**
	 * Get the macros that define the environment. 
	 */
	abstract Variables createEnvironment();

	/**
	 * Creates the job to execute one of the build steps (pre-build,post-build,makefile)
	 */
	private Job createJob(Target taskTarget, String stepType, String stepName, List additionalInputs, BuildFile force_output) throws ElementException
	{
		try
		{
			// Without a command line for this step, no script and no job are created and null is
			// returned.
			String commands = evaluator.getVariable(null, stepName);
			if(commands != null)
			{
				Logger2.getInstance().logVerboseRules("Creating job for " + taskTarget + " " + stepType);
				
				String shortScriptName = expandMacros(evaluator, "$(IntDir)/" + stepType + ".bat");
				// The script is written below the workspace root and the target's directory, but
				// the job runs it by its short name relative to the target directory.
				String scriptName = evaluator.getProject().getRootDirectory() 
					+ FileUtil.normalizePath(File.separator + taskTarget.getDirectory() + shortScriptName);
		
				File scriptFile = new File(scriptName);
				FileWriter out = null;
				try 
				{
					FileUtil.makeDirectories(FileUtil.getDirectory(scriptName));
	
					out = new FileWriter(scriptFile);
					PrintWriter actualOut = new PrintWriter(out);
	
					actualOut.println(expandMacros(evaluator, commands));
					actualOut.close();
				} 
				catch (IOException ex)
				{
					throw new ElementException(ex + "\n... whilst writing to " + shortScriptName);
				}
				finally
				{
					try 
					{
						if (out != null) 
						{
							out.close();
							
							// set the date stamp on our script file to match the contents we generated into it.
							if(!scriptFile.setLastModified((Crc64.updateCrc(0, commands)) & 0xFFFFFFFFFL))
							{
								Logger2.getInstance().warn("Couldn't set modified time for " + scriptFile);
							}
						}
					}
					catch (IOException ex) 
					{
						ex.printStackTrace();
					}
				}
	
	
				// the job runs the script via the command line
				CommandList listCommands = new CommandList();
				Command command = new Command();
				command.setCommand(shortScriptName);
				command.setArguments("");
				listCommands.add(command);
				
				Workspace prContext = evaluator.getProject();
				
				// Without a given output, a touch file serves as the output
				BuildFile fileOut = force_output;
				// Without a given output, a touch file under $(IntDir) gives the job a file output
				// to be tracked by.
				if(fileOut == null)
				{
					command = new Command();
					String undefinedName = expandMacros(evaluator, "$(IntDir)/" + stepType + ".touch");
					command.setCommand("touch");
					command.setArguments(undefinedName);
					listCommands.add(command);
					
					fileOut = prContext.resolveFile(taskTarget, undefinedName);
				}
	
				// the job
				ExplicitJob job = new ExplicitJob();
	
				// there may or mayn't be inputs from the commandline to pass in
				List valInput = new LinkedList();
				if(additionalInputs != null)
				{
					Iterator toExtend = additionalInputs.iterator();
					while(toExtend.hasNext())
					{
						BuildFile next = (BuildFile) toExtend.next();
						valInput.add(new ConfigEntry("", next));
					}
				}
				
				List valOutput = new LinkedList();
				// The output file is bound to this job before it is listed as the job's output.
				fileOut.assignJob(job);
				valOutput.add(new ConfigEntry("", fileOut));
				
				job.setDirectory(taskTarget.getDirectory());
				job.setDescription(taskTarget.getName() + " " + stepType);
				job.commands = listCommands;
				job.setInputs(valInput);
				job.setOutputs(valOutput);
				job.prepare(evaluator, prContext);
				
				prContext.addJob(job);
	
				return job;
			}
	
			return null;
		}
		catch(BuildRuleException ex)
		{ 
			throw new ElementException(ex.getMessage()); 
		}
	}

	private static String expandMacros(DocumentParser evaluator, String szInput) throws ElementException
	{
		// Expand repeatedly, as a value may itself contain further macros.
		while(szInput.indexOf('$') != -1)
		{
			String next = evaluator.resolveValue(null, szInput);
			if(szInput.equals(next))
				break;
			szInput = next;
		}

		return szInput;
	}
	
	/**
	 * Take a filename and add to variable map the names of all the "Dir", "Ext" etc
	 */
	private static void addPathProperties(String prefix, String full_path, Variables dest) 
	{
		full_path = full_path.replace("/", "\\");
		dest.putString(prefix + "Dir", FileUtil.getDirectory(full_path));
		dest.putString(prefix + "Name", FileUtil.getBaseName(full_path));
		dest.putString(prefix + "Path", full_path);
		dest.putString(prefix + "FileName", FileUtil.getFileName(full_path));
		dest.putString(prefix + "Ext", FileUtil.getExtension(full_path));
	}
	
	/**
	 * Go through the file tree and find all the source code files and add jobs to build them
	 */
	private void addSourceJobs(Target exportTarget, XmlElement current, String projectSection, List objectList) throws ElementException
	{
		Iterator fileTagsIterator = current.getChildren().iterator();
		while(fileTagsIterator.hasNext())
		{
			XmlElement xmlNext = (XmlElement) fileTagsIterator.next();
			
			// decend directory tree
			if(xmlNext.getName().equals("Filter"))
			{
				addSourceJobs(exportTarget, xmlNext, projectSection, objectList);
			}
			else
			// process cpp settings on this file directly
			if(xmlNext.getName().equals("File"))
			{
				String filename = xmlNext.getRequiredAttribute("RelativePath");
				String extension = FileUtil.getExtension(filename);
				if( extension.equals("cpp") || extension.equals("cxx") || extension.equals("c++")  || extension.equals("c"))
				{
					try
					{
						// push args and settings so we can modify them - they can exist or override on each level of the folder tree
						evaluator.pushVariables();
						
						// copy in override per-file settings
						String fullPathName = FileUtil.normalizePath(xmlNext.getRequiredAttribute("RelativePath"));

						Iterator inConfigIt = xmlNext.getChildrenNamed("FileConfiguration").iterator();
						while (inConfigIt.hasNext())
						{
							XmlElement inConfigNext = (XmlElement) inConfigIt.next();
							// projectSection is the "Name|Win32" key here, so per-file overrides
							// apply only to the selected configuration.
							if (inConfigNext.getRequiredAttribute("Name").equals(projectSection))
							{
								Iterator iterator2 = inConfigNext.getChildrenNamed("Tool").iterator();
								while(iterator2.hasNext())
								{
									XmlElement element2 = (XmlElement) iterator2.next();
									copyToolNode(evaluator.getVariables(), element2);
								}
							}
						}
						
						Logger2.getInstance().logVerboseRules("Creating job for " + fullPathName);
						
						// C files get no C++ switches:
						boolean isCFile = fullPathName.endsWith(".c");

						// UsePrecompiledHeader is an index into this array, so 1 selects "/Yc". A
						// missing value gives "" with a warning, and a non-number or an index
						// outside 0-3 throws.
						String precompiledHeaderFlags = getEnumConfigValue("UsePrecompiledHeader", new String[] { "", "/Yc", "/YX", "/Yu" }, -1);
						// A file that creates the precompiled header gets no compile job and adds
						// no object file to objectList.
						if (precompiledHeaderFlags.equals("/Yc"))
						{
							// files that create the precompiled header get no compile job
						}
						else
						{
							// Only build the normal .obj file if it isn't a precompiled header
							String objectFileName = expandMacros(evaluator, "$(IntermediateDirectory)") + "/" + FileUtil.removeExtension(FileUtil.getFileName(fullPathName));
							XmlLineList localIncludes = new XmlLineList();
							
							// C++ only switches
							if (!isCFile) 
							{
								String configValue = getConfigValueOr("ForceConformanceInForLoopScope", "/Zc:forScope", "", false);
								localIncludes.add(configValue);
								
								configValue = getConfigValueOr("RuntimeTypeInfo", "/GR", "", false);
								localIncludes.add(configValue);
							}
							
							// Add Preprocessor definitions into the switches:
							String preprocessorValue = evaluator.getVariable("configuration", "PreprocessorDefinitions");
							String[] preprocessorDefinitions = (preprocessorValue != null) ? preprocessorValue.split(";") : new String[0];
							for (String definition : preprocessorDefinitions)
							{
								localIncludes.add("/D \"" + definition + "\"");
							}

							// always build with the multi-byte character set:
							localIncludes.add("/D \"_MBCS\"");

							// Only add per file forced includes if they aren't being overriden
							if (evaluator.resolveValue(null, "$(ForcedIncludeFiles, optional)").equalsIgnoreCase("$(NOINHERIT)"))
							{
								evaluator.setVariable("target", "cpp.forcedIncludes", "");
							}
							evaluator.setVariable("job", "switches", localIncludes.normalize());

							LinkedList sourceValues = new LinkedList();
							LinkedList objectValues = new LinkedList();

							// input of source file
							BuildFile sourceFile = evaluator.getProject().resolveFile(exportTarget, fullPathName);
							if (!sourceFile.exists2())
							{
								throw new ElementException("The source file '" + fullPathName + "' does not exist!");
							}
							sourceValues.add(new ConfigEntry("in", sourceFile));

							// Generate the object file path name as a separate string and directly concatenate
							// the object file extension:
							BuildFile objectFile = evaluator.getProject().resolveFile(exportTarget, objectFileName + ".obj");

							// The object files collected here become the inputs of the pre-link
							// and librarian jobs, in file tree order.
							objectList.add(objectFile);
							objectValues.add(new ConfigEntry("out", objectFile));

							// define the variables that hold input commands for this job
							evaluator.putVariable("job", "in", sourceValues);
							evaluator.putVariable("job", "out", objectValues);
						}

						evaluator.popVariables();
					}
					catch (BuildRuleException ex)
					{
						throw new ElementException(ex.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Adds each entry of a ';'-separated include variable as a quoted switch with the given prefix
	 */
	private void addIncludes(XmlLineList target, String source_key, String to_prefix) throws ElementException
	{
		// If the variable is absent, nothing is added.
		String includeDirsValue = evaluator.getVariable("include", source_key);

		if (includeDirsValue != null)
		{
			String[] includePaths = includeDirsValue.split(";");
			for (String item : includePaths) 
			{
				String resolveValue = expandMacros(evaluator, item);
				// Each entry is unquoted and then quoted again, so an entry that was already
				// quoted is not quoted twice.
				String path = XmlLineList.unquote(resolveValue);
				target.add(to_prefix + "\"" + path + "\"");
			}
		}
	}
	
	/**
	 * Create a librarian job
	 */
	private Job createLibrarianJob(List input_files, Job prepLinkJob, String output_file, Target exportTarget) throws ElementException
	{
		Job finalJob = null;
				
		
		// With no object files, no librarian job is created and only a log line is written.
		if (input_files.size() > 0) 
		{
			try
			{
				evaluator.pushVariables();
				
				Logger2.getInstance().logVerboseRules("Creating job for " + output_file);
				
				LinkedList librarianInputs = new LinkedList();
				
				// Add in all files that were compiled specifically by this project:
				Iterator sourceInputIterator = input_files.iterator();
				while (sourceInputIterator.hasNext())
				{
				    BuildFile next = (BuildFile) sourceInputIterator.next();
					librarianInputs.add(new ConfigEntry("in", next));
				}
		
				if (prepLinkJob != null)
				{
					// The pre-link job's first output is added as an input, so the library step is
					// ordered after pre-link.
					librarianInputs.add(new ConfigEntry("prelink", prepLinkJob.getOutput(0).getFile()));
				}
				
				LinkedList outputList = new LinkedList();
		
				// generate destination, source for the librarian task
				outputList.add(new ConfigEntry("out", evaluator.getProject().resolveFile(exportTarget, output_file)));

				// define the variables that hold input commands for this job
				evaluator.putVariable("job", "in", librarianInputs);
				evaluator.putVariable("job", "out", outputList);
				
				evaluator.popVariables();
			}
			catch(BuildRuleException ex)
			{
				throw new ElementException(ex.getMessage() + "... whilst creating librarian job for " + output_file);
			}
			
		}
		else
		{
			Logger2.getInstance().logVerboseRules("No job created for " + output_file + ": No inputs");
		}
		
		return finalJob;
	}
	
	/**
	 * Create the linker job
	 */
	private Job createLinkJob(String output_file, Target export_target) throws ElementException
	{
		try
		{
			evaluator.pushVariables();
			Logger2.getInstance().logVerboseRules("Creating job for " + output_file);

			evaluator.getProject().resolveFile(export_target, output_file);
			
			// what all shall we link with on the command line?
			new XmlLineList();
			
			return null;
		}
		catch(BuildRuleException ex)
		{
			throw new ElementException(ex.getMessage());
		}
	}
	
	private String getConfigValueOr(String vs80_proxy, String if_true, String if_false, boolean bloat)
	{
		// Only "TRUE", in any case, selects if_true; a missing value or any other text selects
		// if_false.
		String result = evaluator.getVariable("configuration", vs80_proxy);
		
		if (result != null)
		{
			if (result.equalsIgnoreCase("TRUE"))
				return if_true;
			return if_false;
		}
		
		return if_false;
	}
	
	/**
	 * This method checks 'values' for config value 'key'. The entry in values should be an index of an entry in list
	 * @throws ElementException 
	 */
	private String getEnumConfigValue(String environment_name, String[] values, int default_value) throws ElementException
	{
		String configValue;
		
		configValue = evaluator.getVariable("configuration", environment_name);
		if (configValue == null)
		{
			Logger2.getInstance().warn("Default value used for " + environment_name);
			return values[0];
		}
		else
		{
			int optionInt;
			try
			{
				optionInt = Integer.parseInt(configValue);
			}
			catch (NumberFormatException ex)
			{
				throw new ElementException("Error evaluating " + environment_name + ": " + ex + ": Expected {0-" + (values.length - 1) + "}");
			}
			
			if ((optionInt >= 0) && (optionInt < values.length))
			{
				if (values[optionInt].startsWith("Error"))
				{
					throw new ElementException(values[optionInt] + "\n... whilst evaluating " + environment_name);
				}
				return values[optionInt];
			}
			else
			{
				throw new ElementException("Illegal value '" + optionInt + "' for " + environment_name + ": Expected {0-" + (values.length - 1) + "}");
			}
		}
	}

	// The entry point for all the tool copy methods
	private static void copyToolSettings(XmlElement copyFrom, Variables copyTo) throws ElementException
	{
		// these are the settings that haven't got a tool-attribute 
		copyOptionalAttr("OutputDirectory", copyTo, copyFrom);
		copyOptionalAttr("IntermediateDirectory", copyTo, copyFrom);
		copyOptionalAttr("ConfigurationType", copyTo, copyFrom); 
		
		// OutDir and IntDir are read back from the variables after the optional copy. They see the
		// configuration's value if it has one, or else a value set earlier.
		copyAttr("OutputDirectory", "OutDir", copyTo);
		copyAttr("IntermediateDirectory", "IntDir", copyTo); 
		
		// Then run through the generation of the rest of them
		for (XmlElement tool : copyFrom.getChildrenNamed("Tool"))
		{
			copyToolNode(copyTo, tool);
		}		
	}
	
	private static void copyAttr(String copyFrom, String copyTo, Variables from)
	{
		// The value is evaluated and stored as a plain string under the new name.
		String copyValue = from.lookup(null, copyFrom).evaluate(null);
		from.putString(copyTo, copyValue);
	}
	
	// Copy the tool settings for the named tool from the given xml element into the Variables with the correct names
	// (matching the names used in the corresponding version of Visual Studio - easier for the users that way)
	private static void copyToolNode(Variables copyTo, XmlElement element) throws ElementException
	{
		String name = element.getRequiredAttribute("Name");
		
		if (name.equals("VCCLCompilerTool"))
		{
			copyOptionalAttr("Optimization", copyTo, element);
			
			copyOptionalAttr("PreprocessorDefinitions", copyTo, element);
			
			copyOptionalAttr("MinimalRebuild", copyTo, element);
			
			copyOptionalAttr("BasicRuntimeChecks", copyTo, element);
			
			copyOptionalAttr("RuntimeLibrary", copyTo, element);
		
			copyOptionalAttr("UsePrecompiledHeader", copyTo, element);
			
			copyOptionalAttr("WarningLevel", copyTo, element);
			
			copyOptionalAttr("Detect64BitPortabilityProblems", copyTo, element);
			
			copyOptionalAttr("DebugInformationFormat", copyTo, element);
			
			copyOptionalAttr("AdditionalIncludeDirectories", copyTo, element);
			
			copyOptionalAttr("ForcedIncludeFiles", copyTo, element);
			
			copyOptionalAttr("ForceConformanceInForLoopScope", copyTo, element);
			
			copyOptionalAttr("WarnAsError", copyTo, element);
			
			copyOptionalAttr("RuntimeTypeInfo", copyTo, element);
		}
		else 
		if (name.equals("VCLinkerTool"))
		{
			// ProjectType follows whichever output tool is present; if several are present, the
			// last one in document order wins.
			copyTo.putString("ProjectType", "Linker");
			
			// The build of the project uses this
			copyRequiredAttr("OutputFile", copyTo, element);
			
			// Is incremental linking permitted
			copyOptionalAttr("LinkIncremental", copyTo, element);
			
			copyOptionalAttr("GenerateDebugInformation", copyTo, element);
			
			copyOptionalAttr("ProgramDatabaseFile", copyTo, element);

			copyOptionalAttr("SubSystem", copyTo, element);
			
			copyOptionalAttr("TargetMachine", copyTo, element);
			
			copyOptionalAttr("AdditionalDependencies", copyTo, element);
			
			copyOptionalAttr("AdditionalLibraryDirectories", copyTo, element);
			
			copyOptionalAttr("ImportLibrary", copyTo, element);
		}
		else 
		if (name.equals("VCLibrarianTool"))
		{
			copyTo.putString("ProjectType", "Librarian");
			
			// specifies the name of the ".lib" file"
			copyRequiredAttr("OutputFile", copyTo, element);
		}
		else 
		if (name.equals("VCNMakeTool"))
		{
			copyTo.putString("ProjectType", "Make");
			
			// specifies the output of the makefile project
			if(element.getAttribute("Output",null) == null)
				throw new ElementException("No output file defined for makefile project");
			copyRequiredAttr("Output", copyTo, element);
			
			// So we can find it elsewhere.
			copyAttr("Output", "OutputFile", copyTo); 
			
			copyRequiredAttr("BuildCommandLine", copyTo, element);
			copyOptionalAttr("ReBuildCommandLine", copyTo, element);
			copyOptionalAttr("CleanCommandLine", copyTo, element);
		}
		else 
		if (name.equals("VCPreBuildEventTool"))
		{
			// Event tools all use "CommandList"-style "CommandLine" attributes, renamed per step
			// to the names createJob looks up.
			copyRenamedAttr("CommandLine", "PreBuildCommandLine", copyTo, element);
		}
		else 
		if (name.equals("VCPreLinkEventTool"))
		{
			copyRenamedAttr("CommandLine", "PreLinkCommandLine", copyTo, element);
		}
		else 
		if (name.equals("VCPostBuildEventTool"))
		{
			copyRenamedAttr("CommandLine", "PostBuildCommandLine", copyTo, element);
		}
	}

	private static void copyRequiredAttr(String attrName, Variables copyTo, XmlElement element) throws ElementException
	{
		String value = element.getAttribute(attrName, null);
		if (value != null)
		{
			copyTo.putString(attrName, value);
		}
		else
		{
			throw new ElementException("Attribute " + attrName + " not found", element);
		}
	}
	private static void copyOptionalAttr(String attrName, Variables copyTo, XmlElement element)
	{
		String value = element.getAttribute(attrName, null);
		if (value != null)
		{
			copyTo.putString(attrName, value);
		}
	}
	
	private static void copyRenamedAttr(String orig, String renamed, Variables copyTo, XmlElement element)
	{
		String value = element.getAttribute(orig, null);
		if (value != null)
		{
			copyTo.putString(renamed, value);
		}
	}

	private DocumentParser evaluator; 
	
	private String projectName;
	private String configurationName;
	private String platformConfigKey;
	private Workspace buildContext;
	private Target settings;
}
