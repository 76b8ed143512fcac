/*
 * Turns the build context's projects into Visual Studio project (.vcproj) and solution (.sln)
 * files, but only when the export type option is vs2003, vs2005 or vs2008. execute walks the
 * workspace projects and pairs each one with a build job through findProject. It fills a
 * VcprojWriter with paths and a version, lets that writer decide whether there is anything to
 * write, then serializes it through writeProjectFile and adds it to exportedProjects. After the
 * loop it derives a solution name; when one is chosen, writeSolution emits the header and one
 * Project block per exported project, with dependencies from collectDependencies and projectGuid,
 * followed by configuration sections from platformSection and buildProjectConfigs. These steps
 * share the instance fields, so the helpers only produce meaningful output after execute has set
 * buildTarget, configuration and exportedProjects.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.Project;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.build.ConfigurationReader;
import com.alvilia.imogen.build.GuidGenerator;
import com.alvilia.imogen.build.VcprojWriter;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job.BuildTask;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.job2.JobGroup;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs as a BuildTask whose state lives in instance fields; exportedProjects is filled by execute
 * and never cleared, so a second execute on the same instance appends to the projects gathered by
 * the first.
 */
public final class SolutionExporter extends BuildTask
{
	/**
	 * Reset for each project and usually replaced after the project loop; ".sln" is appended once
	 * it holds a name.
	 */
	private StringBuilder solutionName = new StringBuilder("");
	/**
	 * After the loop this holds the directory of the last project that reached the path-building
	 * step. A non-empty value is one of the conditions for writing the solution, and the buffer is
	 * then rewritten to hold the solution path.
	 */
	private StringBuilder outputDir = new StringBuilder("");
	/**
	 * Every resource value of the workspace; each element is cast to Project while iterating.
	 */
	private Collection projects;
	/**
	 * Taken from the options, but replaced by "psp" or "ps3" when a specific build target is given
	 * and the configuration name says so.
	 */
	private String platform;
	/**
	 * "*" selects all configurations; any other value is compared case-insensitively with debug,
	 * master, release and profile when configuration lines are built.
	 */
	private String buildTarget;
	private String configuration;
	/**
	 * Target name with '/' turned into '\', shortened to drop its top directory when the project
	 * sits under the main target's directory.
	 */
	private String relativePath;
	/**
	 * Text of the target name before its first '/'; the value left by the last processed project
	 * is used in the solution name and the log message.
	 */
	private String projectDir;
	/**
	 * Stays empty unless a solution name was built, which keeps the solution write from happening.
	 */
	private String solutionFile = "";
	private String solutionPath;
	/**
	 * Both platform flags are only ever set to true inside this class; once set they keep projects
	 * with a compiler version from being written.
	 */
	private boolean pspBuild = false;
	private boolean ps3Build = false;
	/**
	 * When false, errors caught in the helpers end the whole process with exit status 1 instead of
	 * continuing.
	 */
	private boolean ignoreFail = false;

	/**
	 * VcprojWriter instances in the order their files were written; writeSolution,
	 * buildProjectConfigs and projectGuid all read this list.
	 */
	private ArrayList exportedProjects = new ArrayList();

	private static Logger logger = Logger.getLogger("com.alvilia.imogen.export");

	/**
	 * Constructs a new solution exporter for creating Visual C++ solution and project files.
	 */
	public SolutionExporter()
	{
		// This logger is shared by name, so the level applies to every user of
		// "com.alvilia.imogen.export". The error paths below set it to SEVERE, and only constructing
		// another exporter sets it back, so after any error the "Created" message at the end of
		// execute is not logged.
		logger.setLevel(Level.ALL);

	}

	/**
	 * Find the job whose command outputs mention the project described by the given
	 * VcprojWriter object, or null if there is none.
	 */
	private Job findProject(JobGroup jobs, VcprojWriter vcproj)
	{
		int i;
		Job job;
		Job found = null;

		try
		{
			// Returns the first job, in group order, whose output list text contains the project
			// name followed by a dot; a project named core matches an output list that mentions
			// core.lib.
			for (i = 0; i < jobs.getJobs().size(); i++)
			{
				job = (Job) jobs.getJobs().get(i);

				if (job.getOutputList().toString().contains(vcproj.getProjectName() + "."))
				{
					return job;
				}
			}
		} catch (Exception ex)
		{
			// An exception is logged and ends the search, so the method returns null and execute
			// skips this project without exporting it.
			logger.setLevel(Level.SEVERE);

			logger.severe("Error while trying to read or create configuration "
					+ buildTarget.toLowerCase()
					+ " configuration for "
					+ vcproj.getFileBase()
					+ ".vcproj\n"
					+ ex.getMessage().toString());
		}
		return found;
	}

	/**
	 * Execute the solution exporter module.
	 * 
	 * @return Any error messages that may have occurred or null if the process succeeded.
	 */
	@Override
	public final CommandResult execute(BuildRunner builder)
	{
		String vcVersion;

		VcprojWriter vcproj;
		JobGroup jobs;
		Workspace workspace;

		// Holds the result of writeProject for the current project and decides whether a specific
		// build target moves on to the export check.
		boolean status = false;
		// Set to 1 only when a solution name was chosen for writing; left at zero it blocks the
		// solution file.
		int flag = 0;

		try
		{
			ignoreFail = builder.getOptions().isIgnoreFail();


			String exporttype = builder.getOptions().getExporttype();

			// For any other export type the task finishes with null, which callers read as
			// success, so no files are touched.
			if (exporttype.compareToIgnoreCase("vs2005") != 0 &&
				exporttype.compareToIgnoreCase("vs2003") != 0 &&
				exporttype.compareToIgnoreCase("vs2008") != 0)
			{
				return null;
			}


			buildTarget = builder.getOptions().getBuildtarget();

			platform = builder.getOptions().getPlatform();

			configuration = builder.getOptions().getConfiguration();

			// Platform names are matched by lowercase substring, so any platform text containing
			// psp or ps3 sets the matching flag.
			if (platform.toLowerCase().contains("psp"))
			{
				pspBuild = true;
			}

			if (platform.toLowerCase().contains("ps3"))
			{
				ps3Build = true;
			}

			// With a specific build target the configuration can override the platform; psp is
			// tested first, so a configuration naming both psp and ps3 is treated as psp.
			if (buildTarget.compareTo("*") != 0)
			{
				if (configuration.toLowerCase().contains("psp"))
				{
					pspBuild = true;
					platform = "psp";

				} else
				{
					if (configuration.toLowerCase().contains("ps3"))
					{
						ps3Build = true;
						platform = "ps3";
					}
				}
			}

			workspace = builder.getContext();
			jobs = builder.getContext().getBuildJobs();

			// With no build jobs, no project can be matched to a job, so nothing is exported.
			if (jobs.size() == 0)
			{
				return null;
			}

			vcproj = null;

			// Maps vs2003 to vc71, vs2008 to vc90 and vs2005 to vc80; this suffix ends every
			// project file base name and is compared with the writer's compiler version below.
			if (builder.getOptions().getExporttype().compareToIgnoreCase("vs2005") != 0)
			{
				if (builder.getOptions().getExporttype().compareToIgnoreCase("vs2003") == 0)
				{
					vcVersion = "vc71";
				} else
				{
					if (builder.getOptions().getExporttype().compareToIgnoreCase("vs2008") == 0)
					{
						vcVersion = "vc90";

					} else
					{
						vcVersion = "vc80";
					}

				}
			} else
			{
				vcVersion = "vc80";
			}

			projects = builder.getContext().getAllResourcesValues();
			String projectKey;

			for (Iterator i = projects.iterator(); i.hasNext();)
			{

				Project project = (Project) i.next();

				solutionName = new StringBuilder("");

				// Display name plus the configuration text up to its last underscore; a display
				// name "core" with configuration "ps3_debug_x" gives "core_ps3_debug". A
				// configuration with no underscore makes substring(0, -1) throw, which the outer
				// handler turns into error result 2002.
				projectKey = project.getDisplayName() + "_" +
						project.getConfiguration().toString().substring(
								0,
								project.getConfiguration().toString().lastIndexOf("_"));


				// Each project gets a fresh GUID, so the GUIDs in the project and solution files
				// differ from one run to the next.
				vcproj = new VcprojWriter(buildTarget,
						platform,
						GuidGenerator.createGuid(),
						project.getDisplayName(),
						project,
						projectKey,
						ignoreFail);


				// The version string set here is what writeProjectFile checks to choose the VS2003
				// masking path.
				if (builder.getOptions().getExporttype().compareToIgnoreCase("vs2005") == 0)
				{
					vcproj.setVsVersion("vs2005");
				} else if (builder.getOptions().getExporttype().compareToIgnoreCase("vs2003") == 0)
				{
					vcproj.setVsVersion("vs2003");
				} else if (builder.getOptions().getExporttype().compareToIgnoreCase("vs2008") == 0)
				{
					vcproj.setVsVersion("vs2008");

				}

				Job job = findProject(jobs, vcproj);

				// A project with no matching job is not part of this build and is skipped before
				// any path is set.
				if (job == null)
				{
					continue;
				}

				Target target = job.getSourceTarget();
				vcproj.setOutputPath(builder.getOptions().getBuildtarget());
				// The compiler tag is later stripped to its last path segment in writeSolution and
				// matched against job names and library names.
				vcproj.setCompilerTag(target.findTarget().toString());
				String targetName = target.getName();
				vcproj.setSourceDir(targetName.replace('/', '\\'));
				relativePath = targetName.replace('/', '\\');

				// For a target named "engine/render" this gives "engine"; a target name without
				// '/' makes substring throw, which ends the task with error result 2002.
				projectDir = target.getName().substring(0, target.getName().indexOf("/"));

				// The main target's text before its first backslash, or the whole target when it
				// has none, is compared with the project's top directory.
				String mainDir = builder.getOptions().getBuildtarget();
				if (mainDir.indexOf('\\') != -1)
				{
					mainDir = mainDir.substring(0, mainDir.indexOf('\\'));
				}


				// When the project's top directory equals the main target's leading part, both
				// relativePath and the writer's relative directory drop the project directory and
				// its separator; "engine\render" with projectDir "engine" becomes "render".
				if (project.getDirectory().substring(0,
						project.getDirectory().indexOf('/')).compareTo(mainDir) == 0)
				{
					String subPath = relativePath.substring(projectDir.length() + 1);
					relativePath = relativePath.substring(projectDir.length() + 1);
					vcproj.setRelativeDir(subPath);
				}

				// The project file goes below the workspace path, in the
				// project's top-level directory.
				outputDir = new StringBuilder(workspace.getWorkspacePath());
				outputDir.append("\\");
				outputDir.append(projectDir.toString());
				outputDir.append("\\");

				// For "*" the name is projectDir, the platform up to its first underscore, then
				// "_all_configurations"; projectDir "engine" with platform "pc_x" gives
				// "engine_pc_all_configurations". Otherwise it is projectDir plus the
				// configuration up to its last underscore. After the loop this per-project name
				// survives only on the psp/ps3 path where the platform does not contain the
				// configuration.
				if (builder.getOptions().getBuildtarget().compareTo("*") == 0)
				{
					solutionName = new StringBuilder(projectDir + "_" +
							builder.getOptions().getPlatform().substring(0,
									builder.getOptions().getPlatform().indexOf('_')));
					solutionName.append("_all_configurations");
				} else
				{
					solutionName = new StringBuilder(projectDir + "_" +
							project.getConfiguration().toString().substring(0,
									project.getConfiguration().toString().lastIndexOf("_")));
				}

				// The project file path is outputDir, then the relative directory, a backslash,
				// the file base and ".vcproj".
				StringBuilder path = new StringBuilder(outputDir.toString());
				path.append(vcproj.getRelativeDir());
				path.append('\\');




				// Both kinds of slash in the source directory become underscores and the VC suffix
				// is appended; source "engine\render" with vc80 gives "engineX_rendervc80" only if
				// spelled so, in fact "engine_rendervc80", so the file becomes
				// engine_rendervc80.vcproj.
				vcproj.setFileBase(vcproj.getSourceDir().replace('\\', '_').replace('/',
						'_') + vcVersion);

				path.append(vcproj.getFileBase().toString());
				path.append(".vcproj");
				vcproj.setProjectFile(path.toString());


				// The writer's document is loaded here, ahead of writeProject and ahead of the
				// serialization in writeProjectFile, which reads vcproj.document.
				vcproj.loadDocument(ignoreFail);

				// Becomes 1 only after the project file was actually written; only then can the
				// writer join exportedProjects.
				int written = 0;

				try
				{
					// Borrow the check in writeProject() to see if there
					// is even anything to write. If it returns false, then
					// go no further.
					if (status = vcproj.writeProject(builder,
							builder.getContext().getBuildJobs()))
					{
						// Without a compiler version, the file is written when the platform text
						// contains the writer's platform. With one, it must contain the chosen VC
						// suffix and the build must be neither psp nor ps3; a writer reporting
						// vc80 is written for a vs2005 export but not for vs2008.
						if (vcproj.getCompilerVersion() == null)
						{
							if (platform.contains(vcproj.getPlatform()))
							{
								writeProjectFile(vcproj);
								written = 1;
							}

						} else
						{
							if ((vcproj.getCompilerVersion().contains(vcVersion)) &&
								!pspBuild && !ps3Build)
							{
								writeProjectFile(vcproj);
								written = 1;
							} else
							{
								written = 0;
							}
						}


					}
				} catch (Exception ex)
				{
					// After a failure the process exits unless ignoreFail is set; with it set the
					// loop goes on, and written stays 0, so this project is not exported.
					System.out.println("An Exception occurred, code =  "
							+ ex.getMessage().toString());
					logger.setLevel(Level.SEVERE);

					logger.severe("Error occurred while processing "
							+ buildTarget.toLowerCase()
							+ " configuration for "
							+ vcproj.getFileBase()
							+ ".vcproj\n"
							+ ex.getMessage().toString());

					if (!ignoreFail)
					{
						System.exit(1);
					}

				}

				// A project that writeProject rejected is skipped at once for a specific target;
				// for "*" it falls through, but with written still 0 it is not added either.
				if (!status && buildTarget.compareTo("*") != 0)
				{
					continue;
				}

				// A written project joins the solution only when its platform target contains the
				// configuration option text.
				if (vcproj.getPlatformTarget().contains(configuration))
				{
					if (written == 1)
					{
						exportedProjects.add(vcproj);
					}
				}
			}

			// Handle requested target separately
			if (builder.getOptions().getExporteverything())
			{
				if (builder.getOptions()
						.getRequestedTarget()
						.toLowerCase()
						.contains(vcVersion)
					&&
					builder.getOptions()
							.getRequestedTarget()
							.toLowerCase()
							.contains(
									builder.getOptions()
											.getExportBuildType()))
				{
					solutionName = new StringBuilder(projectDir + "_" +
							builder.getOptions().getRequestedTarget().toString().substring(0,
									builder.getOptions().getRequestedTarget().lastIndexOf('_')));
					solutionName.append("_all_configurations");
					flag = 1;
				} else
				{
					if (pspBuild || ps3Build)
					{
						if (builder.getOptions().getPlatform().contains(
								configuration))
						{
							solutionName = new StringBuilder(projectDir + "_" +
									builder.getOptions().getRequestedTarget().toString().substring(
										0,
										builder.getOptions().getRequestedTarget().lastIndexOf('_')));
							solutionName.append("_all_configurations");
							flag = 1;
						}
					} else
					{
						return null;
					}
				}

			} else
			{
				// Without export-everything, the solution is named after the requested target
				// exactly as given.
				solutionName = new StringBuilder(builder.getOptions().getRequestedTarget().toString());
				flag = 1;
			}


			if (solutionName.length() > 0)
			{
				solutionName.append(".sln");
				solutionFile = solutionName.toString();
			}

			// outputDir is empty when no project reached the path-building step, so no solution is
			// written when no project matched a job.
			if (outputDir.length() > 0 &&
				solutionFile.length() > 0 && flag != 0)
			{
				// The solution goes into the workspace path plus the requested target's text up to
				// its first backslash; a requested target without a backslash makes substring
				// throw and yields error result 2002.
				outputDir.delete(0, outputDir.length());
				outputDir.append(builder.getContext().getWorkspacePath() + "\\" +
						builder.getOptions().getRequestedTarget().substring(0,
								builder.getOptions().getRequestedTarget().indexOf("\\")));

				outputDir.append("\\");
				outputDir.append(solutionFile);
				solutionPath = outputDir.toString();

				PrintWriter solutionWriter = null;

				solutionWriter = new PrintWriter(new FileWriter(
						solutionPath));


				// writeSolution reads the fields set during the loop, so it must run after every
				// project has been processed.
				writeSolution(builder, solutionWriter, builder.getContext().getBuildJobs());
				solutionWriter.close();

				logger.info("Created " + projectDir + "\\" + solutionFile);

			}
		} catch (java.io.IOException ex)
		{
			// Both handlers report the failure as result code 2002 carrying the exception text
			// instead of throwing.
			return new CommandResult(2002, ex.toString());

		} catch (Exception ex)
		{
			return new CommandResult(2002, ex.toString());
		}
		return null;
	}

	/**
	 * Collect the configurations used for this solution. Create a list of all the configurations
	 * used to ensure solution configurations match up with the project configurations.
	 */
	private String buildProjectConfigs(boolean spec)
	{
		// Produces the ProjectConfigurationPlatforms lines, each in the form
		// "{guid}.Variant|Win32.ActiveCfg = Variant|Win32" or the matching Build.0 line. With an
		// empty exportedProjects list it returns the empty string.
		String temp = "";

		if (spec)
		{
			// In spec mode each project gets eight lines, ActiveCfg and Build.0 for Debug, Master,
			// Release and Profile. The variant comes from the platform target, tested in the order
			// psp, ps3, static, dll, then plain, so a target containing both psp and dll gets PSP
			// lines.
			for (int j = 0; j < exportedProjects.size(); j++)
			{
				if (((VcprojWriter) exportedProjects.get(j)).getPlatformTarget().contains("psp"))
				{
					temp += "		{"
							+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
							+ "}.PSP Debug|Win32.ActiveCfg = PSP Debug|Win32\r\n";
					temp += "		{"
							+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
							+ "}.PSP Debug|Win32.Build.0 = PSP Debug|Win32\r\n";
					temp += "		{"
							+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
							+ "}.PSP Master|Win32.ActiveCfg = PSP Master|Win32\r\n";
					temp += "		{"
							+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
							+ "}.PSP Master|Win32.Build.0 = PSP Master|Win32\r\n";
					temp += "		{"
							+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
							+ "}.PSP Release|Win32.ActiveCfg = PSP Release|Win32\r\n";
					temp += "		{"
							+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
							+ "}.PSP Release|Win32.Build.0 = PSP Release|Win32\r\n";
					temp += "		{"
							+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
							+ "}.PSP Profile|Win32.ActiveCfg = PSP Profile|Win32\r\n";
					temp += "		{"
							+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
							+ "}.PSP Profile|Win32.Build.0 = PSP Profile|Win32\r\n";

				} else
				{
					if (((VcprojWriter) exportedProjects.get(j)).getPlatformTarget()
							.contains("ps3"))
					{
						// Ensures configurations that are added to solution
						// file
						// are only ps3 build types
						temp += "		{"
								+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
								+ "}.PS3 Debug|Win32.ActiveCfg = PS3 Debug|Win32\r\n";
						temp += "		{"
								+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
								+ "}.PS3 Debug|Win32.Build.0 = PS3 Debug|Win32\r\n";
						temp += "		{"
								+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
								+ "}.PS3 Master|Win32.ActiveCfg = PS3 Master|Win32\r\n";
						temp += "		{"
								+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
								+ "}.PS3 Master|Win32.Build.0 = PS3 Master|Win32\r\n";
						temp += "		{"
								+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
								+ "}.PS3 Release|Win32.ActiveCfg = PS3 Release|Win32\r\n";
						temp += "		{"
								+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
								+ "}.PS3 Release|Win32.Build.0 = PS3 Release|Win32\r\n";
						temp += "		{"
								+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
								+ "}.PS3 Profile|Win32.ActiveCfg = PS3 Profile|Win32\r\n";
						temp += "		{"
								+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
								+ "}.PS3 Profile|Win32.Build.0 = PS3 Profile|Win32\r\n";

					} else
					{
						if (((VcprojWriter) exportedProjects.get(j))
								.getPlatformTarget()
								.contains("static"))
						{
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.Debug Static|Win32.ActiveCfg = Debug Static|Win32\r\n";
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.Debug Static|Win32.Build.0 =  Debug Static|Win32\r\n";
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.Master Static|Win32.ActiveCfg = Master Static|Win32\r\n";
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.Master Static|Win32.Build.0 = Master Static|Win32\r\n";
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.Release Static|Win32.ActiveCfg = Release Static|Win32\r\n";
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.Release Static|Win32.Build.0 = Release Static|Win32\r\n";
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.Profile Static|Win32.ActiveCfg = Profile Static|Win32\r\n";
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.Profile Static|Win32.Build.0 = Profile Static|Win32\r\n";

						} else
						{
							if (((VcprojWriter) exportedProjects.get(j)).getPlatformTarget()
									.contains("dll"))
							{
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Debug Dll|Win32.ActiveCfg = Debug Dll|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Debug Dll|Win32.Build.0 = Debug Dll|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Master Dll|Win32.ActiveCfg = Master Dll|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Master Dll|Win32.Build.0 = Master Dll|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Release Dll|Win32.ActiveCfg = Release Dll|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Release Dll|Win32.Build.0 = Release Dll|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Profile Dll|Win32.ActiveCfg = Profile Dll|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Profile Dll|Win32.Build.0 = Profile Dll|Win32\r\n";

							} else
							{
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Debug|Win32.ActiveCfg = Debug|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Debug|Win32.Build.0 = Debug|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Master|Win32.ActiveCfg = Master|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Master|Win32.Build.0 = Master|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Release|Win32.ActiveCfg = Release|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Release|Win32.Build.0 = Release|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Profile|Win32.ActiveCfg = Profile|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Profile|Win32.Build.0 = Profile|Win32\r\n";
							}
						}
					}
				}
			}
			return temp;
		}


		// Outside spec mode each project gets only the two lines for buildTarget, chosen with the
		// same psp, ps3, static, dll order; a build target other than debug, master, release or
		// profile adds nothing for that project.
		for (int j = 0; j < exportedProjects.size(); j++)
		{
			if (((VcprojWriter) exportedProjects.get(j)).getPlatformTarget().contains("psp"))
			{
				if (buildTarget.compareToIgnoreCase("debug") == 0)
				{
					temp += "		{"
							+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
							+ "}.PSP Debug|Win32.ActiveCfg = PSP Debug|Win32\r\n";
					temp += "		{"
							+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
							+ "}.PSP Debug|Win32.Build.0 = PSP Debug|Win32\r\n";
				} else
				{
					if (buildTarget.compareToIgnoreCase("master") == 0)
					{
						temp += "		{"
								+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
								+ "}.PSP Master|Win32.ActiveCfg = PSP Master|Win32\r\n";
						temp += "		{"
								+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
								+ "}.PSP Master|Win32.Build.0 = PSP Master|Win32\r\n";
					} else
					{
						if (buildTarget.compareToIgnoreCase("release") == 0)
						{
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.PSP Release|Win32.ActiveCfg = PSP Release|Win32\r\n";
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.PSP Release|Win32.Build.0 = PSP Release|Win32\r\n";
						} else
						{
							if (buildTarget.compareToIgnoreCase("profile") == 0)
							{
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.PSP Profile|Win32.ActiveCfg = PSP Profile|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.PSP Profile|Win32.Build.0 = PSP Profile|Win32\r\n";
							}
						}
					}
				}

			} else
			{
				if (((VcprojWriter) exportedProjects.get(j)).getPlatformTarget().contains("ps3"))
				{

					if (buildTarget.compareToIgnoreCase("debug") == 0)
					{
						// Ensures configurations that are added to solution
						// file
						// are only ps3 build types
						temp += "		{"
								+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
								+ "}.PS3 Debug|Win32.ActiveCfg = PS3 Debug|Win32\r\n";
						temp += "		{"
								+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
								+ "}.PS3 Debug|Win32.Build.0 = PS3 Debug|Win32\r\n";
					} else
					{
						if (buildTarget.compareToIgnoreCase("master") == 0)
						{
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.PS3 Master|Win32.ActiveCfg = PS3 Master|Win32\r\n";
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.PS3 Master|Win32.Build.0 = PS3 Master|Win32\r\n";
						} else
						{
							if (buildTarget.compareToIgnoreCase("release") == 0)
							{
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.PS3 Release|Win32.ActiveCfg = PS3 Release|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.PS3 Release|Win32.Build.0 = PS3 Release|Win32\r\n";
							} else
							{
								if (buildTarget.compareToIgnoreCase("profile") == 0)
								{
									temp += "		{"
											+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
											+ "}.PS3 Profile|Win32.ActiveCfg = PS3 Profile|Win32\r\n";
									temp += "		{"
											+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
											+ "}.PS3 Profile|Win32.Build.0 = PS3 Profile|Win32\r\n";
								}
							}
						}
					}

				} else
				{
					if (((VcprojWriter) exportedProjects.get(j)).getPlatformTarget().contains("static"))
					{
						if (buildTarget.compareToIgnoreCase("debug") == 0)
						{
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.Debug Static|Win32.ActiveCfg = Debug Static|Win32\r\n";
							temp += "		{"
									+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
									+ "}.Debug Static|Win32.Build.0 = Debug Static|Win32\r\n";
						} else
						{
							if (buildTarget.compareToIgnoreCase("master") == 0)
							{
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Master Static|Win32.ActiveCfg = Master Static|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Master Static|Win32.Build.0 = Master Static|Win32\r\n";
							} else
							{
								if (buildTarget.compareToIgnoreCase("release") == 0)
								{
									temp += "		{"
											+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
											+ "}.Release Static|Win32.ActiveCfg = Release Static|Win32\r\n";
									temp += "		{"
											+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
											+ "}.Release Static|Win32.Build.0 = Release Static|Win32\r\n";
								} else
								{
									if (buildTarget.compareToIgnoreCase("profile") == 0)
									{
										temp += "		{"
												+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
												+ "}.Profile Static|Win32.ActiveCfg = Profile Static|Win32\r\n";
										temp += "		{"
												+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
												+ "}.Profile Static|Win32.Build.0 = Profile Static|Win32\r\n";
									}
								}
							}
						}
					} else
					{
						if (((VcprojWriter) exportedProjects.get(j)).getPlatformTarget().contains("dll"))
						{
							if (buildTarget.compareToIgnoreCase("debug") == 0)
							{
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Debug Dll|Win32.ActiveCfg = Debug Dll|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Debug Dll|Win32.Build.0 = Debug Dll|Win32\r\n";
							} else
							{
								if (buildTarget.compareToIgnoreCase("master") == 0)
								{
									temp += "		{"
											+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
											+ "}.Master Dll|Win32.ActiveCfg = Master Dll|Win32\r\n";
									temp += "		{"
											+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
											+ "}.Master Dll|Win32.Build.0 = Master Dll|Win32\r\n";
								} else
								{
									if (buildTarget.compareToIgnoreCase("release") == 0)
									{
										temp += "		{"
												+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
												+ "}.Release Dll|Win32.ActiveCfg = Release Dll|Win32\r\n";
										temp += "		{"
												+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
												+ "}.Release Dll|Win32.Build.0 = Release Dll|Win32\r\n";
									} else
									{
										if (buildTarget.compareToIgnoreCase("profile") == 0)
										{
											temp += "		{"
													+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
													+ "}.Profile Dll|Win32.ActiveCfg = Profile Dll|Win32\r\n";
											temp += "		{"
													+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
													+ "}.Profile Dll|Win32.Build.0 = Profile Dll|Win32\r\n";
										}
									}
								}
							}
						} else
						{
							if (buildTarget.compareToIgnoreCase("debug") == 0)
							{
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Debug|Win32.ActiveCfg = Debug|Win32\r\n";
								temp += "		{"
										+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
										+ "}.Debug|Win32.Build.0 = Debug|Win32\r\n";
							} else
							{
								if (buildTarget.compareToIgnoreCase("master") == 0)
								{
									temp += "		{"
											+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
											+ "}.Master|Win32.ActiveCfg = Master|Win32\r\n";
									temp += "		{"
											+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
											+ "}.Master|Win32.Build.0 = Master|Win32\r\n";
								} else
								{
									if (buildTarget.compareToIgnoreCase("release") == 0)
									{
										temp += "		{"
												+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
												+ "}.Release|Win32.ActiveCfg = Release|Win32\r\n";
										temp += "		{"
												+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
												+ "}.Release|Win32.Build.0 = Release|Win32\r\n";
									} else
									{
										if (buildTarget.compareToIgnoreCase("profile") == 0)
										{
											temp += "		{"
													+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
													+ "}.Profile|Win32.ActiveCfg = Profile|Win32\r\n";
											temp += "		{"
													+ ((VcprojWriter) exportedProjects.get(j)).getProjectGuid()
													+ "}.Profile|Win32.Build.0 = Profile|Win32\r\n";
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return temp;
	}

	/**
	 * Build the solution configuration platforms section, either from the configurations listed in
	 * the all-targets file or from the current build target. Returns null if no configuration
	 * matched.
	 */
	private String platformSection(BuildRunner builder, boolean spec)
	{
		// Gathers the SolutionConfigurationPlatforms entries; write records whether any entry was
		// added, since an empty section means null is returned.
		String line = "";
		String token = "";
		boolean write = false;

		if (spec)
		{
			// In spec mode the configuration list is read from the file at the workspace option
			// path joined with the requested target by a backslash.
			String path = builder.getOptions().getWorkspace().toString() +
						  '\\' +
						  builder.getOptions().getRequestedTarget();

			ConfigurationReader reader = new ConfigurationReader(path);

			for (int i = 0; i < reader.configurations.size(); i++)
			{
				// The ps3 platform check comes before psp, and each token is matched on lowercase
				// words, so a ps3 platform ignores tokens without "ps3", and a token repeated in
				// the list gives a repeated line.
				if (builder.getOptions().getPlatform().contains("ps3"))
				{
					token = (String) reader.configurations.get(i);

					if (token.contains("debug") && token.contains("ps3"))
					{
						line += "		PS3 Debug|Win32 = PS3 Debug|Win32\r\n";
						write = true;

					} else if (token.contains("release") && token.contains("ps3"))
					{
						line += "		PS3 Release|Win32 = PS3 Release|Win32\r\n";
						write = true;

					} else if (token.contains("master") && token.contains("ps3"))
					{
						line += "		PS3 Master|Win32 = PS3 Master|Win32\r\n";
						write = true;

					} else if (token.contains("profile") && token.contains("ps3"))
					{
						line += "		PS3 Profile|Win32 = PS3 Profile|Win32\r\n";
						write = true;
					}

				} else
				{
					if (builder.getOptions().getPlatform().contains("psp"))
					{
						token = (String) reader.configurations.get(i);

						if (token.contains("debug") && token.contains("psp"))
						{
							line += "		PSP Debug|Win32 = PSP Debug|Win32\r\n";
							write = true;

						} else if (token.contains("release") && token.contains("psp"))
						{
							line += "		PSP Release|Win32 = PSP Release|Win32\r\n";
							write = true;

						} else if (token.contains("master") && token.contains("psp"))
						{
							line += "		PSP Master|Win32 = PSP Master|Win32\r\n";
							write = true;

						} else if (token.contains("profile") && token.contains("psp"))
						{
							line += "		PSP Profile|Win32 = PSP Profile|Win32\r\n";
							write = true;
						}

					} else
					{
						// For other platforms only tokens naming static or dll produce a line;
						// "win32_debug" with neither adds nothing. The stages are tested in the
						// order debug, release, master, profile, and only the first match counts.
						token = (String) reader.configurations.get(i);

						if (token.contains("debug"))
						{
							if (token.contains("static"))
							{
								line += "		Debug Static|Win32 = Debug Static|Win32\r\n";
								write = true;

							} else if (token.contains("dll"))
							{
								line += "		Debug Dll|Win32 = Debug Dll|Win32\r\n";
								write = true;
							}

						} else
						{
							if (token.contains("release"))
							{
								if (token.contains("static"))
								{
									line += "		Release Static|Win32 = Release Static|Win32\r\n";
									write = true;

								} else if (token.contains("dll"))
								{
									line += "		Release Dll|Win32 = Release Dll|Win32\r\n";
									write = true;
								}

							} else
							{
								if (token.contains("master"))
								{
									if (token.contains("static"))
									{
										line += "		Master Static|Win32 = Master Static|Win32\r\n";
										write = true;

									} else if (token.contains("dll"))
									{
										line += "		Master Dll|Win32 = Master Dll|Win32\r\n";
										write = true;
									}

								} else
								{
									if (token.contains("profile"))
									{
										if (token.contains("static"))
										{
											line += "		Profile Static|Win32 = Profile Static|Win32\r\n";
											write = true;

										} else if (token.contains("dll"))
										{
											line += "		Profile Dll|Win32 = Profile Dll|Win32\r\n";
											write = true;
										}
									}
								}
							}
						}
					}
				}
			}
		} else
		{
			// Outside spec mode a single entry is derived from buildTarget, with static or dll
			// taken from the lowercased configuration; for a non-console platform whose
			// configuration names neither, nothing is added and null comes back.
			if (builder.getOptions().getPlatform().contains("ps3"))
			{
				if (buildTarget.compareToIgnoreCase("debug") == 0)
				{
					// Ensures configurations that are added to
					// solution
					// file are only ps3 non-spec build types
					line += "		PS3 Debug|Win32 = PS3 Debug|Win32\r\n";
					write = true;
				} else
				{
					if (buildTarget.compareToIgnoreCase("release") == 0)
					{
						line += "		PS3 Release|Win32 = PS3 Release|Win32\r\n";
						write = true;
					} else
					{
						if (buildTarget.compareToIgnoreCase("master") == 0)
						{
							line += "		PS3 Master|Win32 = PS3 Master|Win32\r\n";
							write = true;
						} else
						{
							if (buildTarget.compareToIgnoreCase("profile") == 0)
							{
								line += "		PS3 Profile|Win32 = PS3 Profile|Win32\r\n";
								write = true;
							}
						}
					}
				}
			} else
			{
				if (builder.getOptions().getPlatform().contains("psp"))
				{
					if (buildTarget.compareToIgnoreCase("debug") == 0)
					{
						line += "		PSP Debug|Win32 = PSP Debug|Win32\r\n";
						write = true;
					} else
					{
						if (buildTarget.compareToIgnoreCase("release") == 0)
						{
							line += "		PSP Release|Win32 = PSP Release|Win32\r\n";
							write = true;
						} else
						{
							if (buildTarget.compareToIgnoreCase("master") == 0)
							{
								line += "		PSP Master|Win32 = PSP Master|Win32\r\n";
								write = true;
							} else
							{
								if (buildTarget.compareToIgnoreCase("profile") == 0)
								{
									line += "		PSP Profile|Win32 = PSP Profile|Win32\r\n";
									write = true;
								}
							}
						}
					}
				} else
				{
					token = configuration.toLowerCase();
					if (buildTarget.compareToIgnoreCase("debug") == 0)
					{
						if (token.contains("static"))
						{
							line += "		Debug Static|Win32 = Debug Static|Win32\r\n";
							write = true;
						} else
						{
							if (token.contains("dll"))
							{
								line += "		Debug Dll|Win32 = Debug Dll|Win32\r\n";
								write = true;
							}
						}
					} else
					{
						if (buildTarget.compareToIgnoreCase("release") == 0)
						{
							if (token.contains("static"))
							{
								line += "		Release Static|Win32 = Release Static|Win32\r\n";
								write = true;
							} else
							{
								if (token.contains("dll"))
								{
									line += "		Release Dll|Win32 = Release Dll|Win32\r\n";
									write = true;
								}
							}
						} else
						{
							if (buildTarget.compareToIgnoreCase("master") == 0)
							{
								if (token.contains("static"))
								{
									line += "		Master Static|Win32 = Master Static|Win32\r\n";
									write = true;
								} else
								{
									if (token.contains("dll"))
									{
										line += "		Master Dll|Win32 = Master Dll|Win32\r\n";
										write = true;
									}
								}
							} else
							{
								if (buildTarget.compareToIgnoreCase("profile") == 0)
								{
									if (token.contains("static"))
									{
										line += "		Profile Static|Win32 = Profile Static|Win32\r\n";
										write = true;
									} else
									{
										if (token.contains("dll"))
										{
											line += "		Profile Dll|Win32 = Profile Dll|Win32\r\n";
											write = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		if (write)
		{

			// The returned text closes SolutionConfigurationPlatforms and opens
			// ProjectConfigurationPlatforms; buildProjectConfigs fills that second section and
			// writeSolution closes it.
			return ("	GlobalSection(SolutionConfigurationPlatforms) = preSolution\r\n" +
					line +
					"	EndGlobalSection\r\n" +
					"	GlobalSection(ProjectConfigurationPlatforms) = postSolution\r\n");
		} else
		{
			return null;
		}
	}

	/**
	 * Do the actual solution file write-out.
	 */
	private void writeSolution(BuildRunner builder, PrintWriter writer, JobGroup jobs)
	{
		// Reused for the library names of each project in turn and cleared before every project.
		ArrayList libs = new ArrayList();
		String compilerTag;
		String path = "";
		String relativePath;
		String temp;
		StringBuffer relativeBuffer;
		String libraryName;

		if ((jobs.size() == 0))
		{
			return;
		}

		// The header depends on the export type; any type other than the three handled returns
		// before anything else is written.
		if (builder.getOptions().getExporttype().compareToIgnoreCase("vs2008") == 0)
		{
			writer.write("Microsoft Visual Studio Solution File, Format Version 10.00\r\n# Visual Studio 2008\r\n");

		} else if (builder.getOptions().getExporttype().compareToIgnoreCase("vs2005") == 0)
		{
			writer.write("Microsoft Visual Studio Solution File, Format Version 9.00\r\n# Visual Studio 2005\r\n");

		} else if (builder.getOptions().getExporttype().compareToIgnoreCase("vs2003") == 0)
		{
			writer.write("Microsoft Visual Studio Solution File, Format Version 8.00\r\n# Visual Studio 2003\r\n");

		} else
		{
			return;
		}

		try
		{



			// One Project block per exported project, in export order, carrying its file base
			// name, its project path made relative by toRelativePath with argument 2 after
			// collapseBackslashes, and its GUID.
			for (int i = 0; i < exportedProjects.size(); i++)
			{

				// Initialize Project(" line.
				writer.write("Project(\"{8BC9CEB8-8B4A-11D0-8D11-00A0C91BC942}\") = \"" +
						((VcprojWriter) exportedProjects.get(i)).getFileBase() +
						"\", \"");

				// Obtain absolute path to project file
				path = ((VcprojWriter) exportedProjects.get(i)).getProjectFile();

				temp = VcprojWriter.collapseBackslashes(path);

				relativePath = ((VcprojWriter) exportedProjects.get(i)).toRelativePath(temp, 2);

				relativeBuffer = new StringBuffer(relativePath);
				relativeBuffer.append("\", \"{");

				writer.write(relativeBuffer.toString());

				writer.write(((VcprojWriter) exportedProjects.get(i)).getProjectGuid() +
						"}\"\r\n");

				libs.clear();
				// Only the part after the last '/' is kept, so a tag "lib/core" becomes "core"
				// before it is matched against job names.
				compilerTag = ((VcprojWriter) exportedProjects.get(i)).getCompilerTag();
				if (compilerTag != null)
				{
					// Strip off the directory for easier comparison
					compilerTag = compilerTag.substring(compilerTag.lastIndexOf('/') + 1);
				}

				if (collectDependencies(jobs,
						libs,
						compilerTag))
				{
					// write out the dependencies
					writer.write("	ProjectSection(ProjectDependencies) = postProject\r\n");
					for (int j = 0; j < libs.size(); j++)
					{
						// Each library name is mapped to the GUID of an exported project; a
						// library matching no exported project produces an empty GUID between the
						// braces.
						libraryName = projectGuid((String) libs.get(j));
						writer.write("		{" + libraryName + "} = {" +
								libraryName +
								"}\r\n");
					}
					writer.write("	EndProjectSection\r\n");
				}
				writer.write("EndProject\r\n");
			}


			// A specific target writes its sections by stage: debug uses the non-spec sections,
			// whichever configuration branch is taken, and release, profile and master use the
			// spec sections. Any other named target writes no configuration lines before the
			// closing sections; "*" always uses the spec sections.
			if (buildTarget.compareToIgnoreCase("*") != 0)
			{

				if (buildTarget.compareToIgnoreCase("debug") == 0)
				{
					if (configuration.contains("ps3"))
					{

						temp = platformSection(builder, false);

					} else
					{
						if (configuration.contains("psp"))
						{
							temp = platformSection(builder, false);

						} else
						{
							if (configuration.contains("static"))
							{
								temp = platformSection(builder, false);

							} else if (configuration.contains("dll"))
							{
								temp = platformSection(builder, false);

							} else
							{
								temp = platformSection(builder, false);
							}
						}
					}

					writer.write(temp);
					temp = buildProjectConfigs(false);
					writer.write(temp);

				} else
				{
					if (buildTarget.compareToIgnoreCase("release") == 0)
					{
						if (!configuration.contains("ps3") && !configuration.contains("psp") &&
							!configuration.contains("static") &&
							!configuration.contains("dll"))
						{
							temp = platformSection(builder, true);
							writer.write(temp);
							temp = buildProjectConfigs(true);
							writer.write(temp);

						} else
						{
							// Do spec
							temp = platformSection(builder, true);
							writer.write(temp);
							temp = buildProjectConfigs(true);
							writer.write(temp);
						}
					} else
					{
						if (buildTarget.compareToIgnoreCase("profile") == 0)
						{
							if (!configuration.contains("ps3") &&
								!configuration.contains("psp") &&
								!configuration.contains("static") &&
								!configuration.contains("dll"))
							{
								temp = platformSection(builder, true);
								writer.write(temp);
								temp = buildProjectConfigs(true);
								writer.write(temp);

							} else
							{
								// Do spec
								temp = platformSection(builder, true);
								writer.write(temp);
								temp = buildProjectConfigs(true);
								writer.write(temp);
							}
						} else
						{
							if (buildTarget.compareToIgnoreCase("master") == 0)
							{
								if (!configuration.contains("ps3") &&
										!configuration.contains("psp") &&
										!configuration.contains("static") ||
									!configuration.contains("dll"))
								{
									temp = platformSection(builder, true);
									writer.write(temp);
									temp = buildProjectConfigs(true);
									writer.write(temp);

								} else
								{
									// Do spec
									temp = platformSection(builder, true);
									writer.write(temp);
									temp = buildProjectConfigs(true);
									writer.write(temp);
								}
							}
						}
					}
				}
			} else
			{

				temp = platformSection(builder, true);
				writer.write(temp);
				temp = buildProjectConfigs(true);
				writer.write(temp);

			}

			// This EndGlobalSection closes the ProjectConfigurationPlatforms section opened inside
			// the text from platformSection.
			writer.write("	EndGlobalSection\r\n");
			writer.write("	GlobalSection(SolutionProperties) = preSolution\r\n");
			writer.write("		HideSolutionNode = FALSE\r\n");
			writer.write("	EndGlobalSection\r\n");
			writer.write("EndGlobal");
		} catch (Exception ex)
		{
			logger.setLevel(Level.SEVERE);

			// After a logged failure the process exits unless ignoreFail is set; otherwise execute
			// closes the writer, leaving whatever text was already written.
			logger.severe("Error while trying to read or create solution "
					+ ex.getMessage().toString());
			System.out.println("An Exception occurred, code =  "
					+ ex.getMessage().toString());

			if (!ignoreFail)
			{
				System.exit(1);
			}

		}
	}

	/**
	 * Retrieve the GUID of the exported project whose compiler tag appears in the given name.
	 */
	private String projectGuid(String name)
	{
		// Returns the GUID of the first exported project whose full stored compiler tag occurs in
		// the name, or the empty string when none does. This uses the tag as stored, not the
		// stripped form used by writeSolution.
		for (int k = 0; k < exportedProjects.size(); k++)
		{
			if (name.contains(((VcprojWriter) exportedProjects.get(k)).getCompilerTag()))
			{
				return ((VcprojWriter) exportedProjects.get(k)).getProjectGuid();
			}

		}

		return "";
	}

	/**
	 * Determine if a set of projects has library dependencies and collect those library names into
	 * the passed-in array.
	 * 
	 * @param jobs A list of jobs to process.
	 * @param libs A collection to store the library names in.
	 * @param compilerTag The tag of the project for which to retrieve the libraries it depends on.
	 */
	private boolean collectDependencies(JobGroup jobs, ArrayList libs, String compilerTag)
	{
		// Fills libs without duplicates and returns whether the matched link or lib job listed any
		// .lib inputs.
		List sorted;
		boolean found = false;

		// The job list is copied into a new list before it is walked.
		sorted = new LinkedList(jobs.getJobs());
		try
		{

			// Look through the contents of the library and find out
			// which files are used to build it.
			for (Iterator i = sorted.iterator(); i.hasNext();)
			{
				Job job = (Job) i.next();

				// Make sure we only operate on a "libbing" lines.
				if (!job.getName().toString().contains(compilerTag) ||
					!(job.getName().toString().contains("Libbing") ||
							job.getName().toString().contains("Linking")))
				{
					continue;
				}

				// Check to see if there are library dependencies by examining the included
				// outputs
				// to see if a lib file is used as an outputfile to generate the current
				// library file
				if (!job.getIncludedOutputs().toString().contains(".lib"))
				{
					return false;
				}

				found = true;

				try
				{

					// The included outputs text is split on whitespace, and each token is cut
					// after its last '[' and after its last ".lib"; the token "[out/core.lib],"
					// yields "out/core.lib".
					StringTokenizer tokenizer = new StringTokenizer(job.getIncludedOutputs().toString());
					String library;
					String libName;
					Object token = null;
					int start;

					while (tokenizer.hasMoreTokens())
					{
						token = tokenizer.nextToken();
						start = (library = token.toString()).lastIndexOf('[');
						if (start == -1)
						{
							start = 0;
						} else
						{
							library = library.substring(library.lastIndexOf('[') + 1);
							start = 0;
						}

						if (library.lastIndexOf(".lib") == -1)
						{
							continue;
						}

						libName = library.substring(start, library.lastIndexOf(".lib") + 4);

						if (!libs.contains(libName))
						{
							libs.add(libName);
						}
					}
				} catch (Exception ex)
				{
					// A failure while splitting exits the process unless ignoreFail is set;
					// otherwise the remaining jobs are still examined.
					System.out.println("An Exception occurred, code =  "
							+ ex.getMessage().toString());
					if (!ignoreFail)
					{
						System.exit(1);
					}

				}

			}
		} catch (Exception ex)
		{
			System.out.println("An Exception occurred, code =  "
					+ ex.getMessage().toString());
			if (!ignoreFail)
			{
				System.exit(1);
			}

		}
		return found;
	}

	/**
	 * Serialize the project's DOM document into its .vcproj file. For VS2003 the document is
	 * reparsed with "Name" masked as "AAAName" before the final output is written.
	 */
	private void writeProjectFile(VcprojWriter vcproj)
	{
		String tagProtected;

		try
		{

			// For VS2003 the document is serialized with indenting and every "Name" in the text
			// becomes "AAAName". The masked text is parsed back through the writer,
			// vcproj.document is serialized again with the same format, and the mask is removed
			// before the file is written.
			if (vcproj.getVsVersion().compareToIgnoreCase("VS2003") == 0)
			{
				OutputFormat format;
				XMLSerializer serializer;

				format = new OutputFormat(vcproj.document);
				format.setIndenting(true);
				StringWriter stringOut = new StringWriter();
				serializer = new XMLSerializer(stringOut,
						format);
				serializer.serialize(vcproj.document);

				String outputXml = stringOut.toString();

				outputXml = outputXml.replaceAll("Name", "AAAName");

				vcproj.parseDocument(outputXml);
				stringOut = new StringWriter();
				serializer = new XMLSerializer(stringOut,
						format);

				serializer.serialize(vcproj.document);

				outputXml = stringOut.toString();

				tagProtected = outputXml.replaceAll("AAAName", "Name");

				PrintWriter writer = new PrintWriter(new FileWriter(vcproj.getProjectFile()));
				writer.write(tagProtected);

				writer.close();

			} else
			{
				// The other versions stream the document straight into the project file; the
				// finally block closes the stream even when serialization throws.
				OutputFormat format = new OutputFormat(vcproj.document);
				format.setIndenting(true);
				FileOutputStream out = new FileOutputStream(new File(vcproj.getProjectFile()));
				try
				{
					XMLSerializer serializer = new XMLSerializer(out, format);
					serializer.serialize(vcproj.document);
				} finally
				{
					out.close();
				}
			}

		} catch (java.io.IOException ex)
		{
			// Only IOException is handled here; other exceptions leave this method and reach the
			// handler around the writeProject call in execute.
			logger.setLevel(Level.SEVERE);

			logger.severe("Error while trying to write to project file.\n"
					+ ex.getMessage().toString());
			ex.printStackTrace();
			System.out.println("An Exception occurred, code =  "
					+ ex.getMessage().toString());

			if (!ignoreFail)
			{
				System.exit(1);
			}

		}
	}

	/**
	 * Return the title of the solution factory module.
	 */
	@Override
	public final String toString()
	{
		// Returns a fixed title whatever state the exporter is in.
		return "Exporting Build Files";
	}
}
