/*
 * Builds or updates a Visual Studio .vcproj XML document from a project's build jobs. The caller
 * sets the source folder, project file, Visual Studio version, compiler tag and output path, then
 * calls loadDocument or parseDocument to get the DOM, then calls writeProject. writeProject either
 * writes a new project skeleton or finds where the configuration belongs in the loaded document,
 * then hands over to writeConfiguration. writeConfiguration turns each matching job's command line
 * into compiler and linker tool attributes through CompilerOptionMap, and adds File entries whose
 * paths come from toRelativePath. The include, define and added-file lists live on the instance,
 * so they build up across every configuration written by one writer; the finished DOM stays in the
 * public document field.
 */
package com.alvilia.imogen.build;

import com.alvilia.util.BuildFileSet;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.job2.JobGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// Writes a Visual Studio .vcproj file from the build jobs of a project,
// either creating a new document or adding a configuration to an existing one.
public final class VcprojWriter {
	/**
	 * Path and naming state. The constructor fills the project-derived values; setters fill
	 * sourceDir, projectFile, compilerTag and outputPath. rootFolder, libSubdir, linkType and
	 * compilerVersion are only filled in during writeProject and writeConfiguration, and
	 * toRelativePath reads several of them.
	 */
	private String projectGuid, projectName, sourceDir, rootFolder, relativeDir, projectFile, fileBase, platformTarget, outputName,
			libSubdir, linkType, compilerVersion, compilerTag, outputPath;
	
	private Project project;
	private String vsVersion, platform, platformName, configName, sourceFilterGuid, headerFilterGuid;
	/**
	 * Holds the DOM built or loaded by loadDocument or parseDocument; writeProject needs it to be
	 * set first.
	 */
	public Document document;
	/**
	 * Cached positions in the document where later nodes are appended. On a loaded document only
	 * configurationsElement and sourceFilter are located; platformsElement and filesElement are
	 * set only when a new skeleton is written.
	 */
	private Element platformsElement, filesElement, sourceFilter, headerFilter, configurationsElement;
	/**
	 * Output kind chosen by resolveOutputType: 4 for a library, 1 for an executable, 2 for a DLL,
	 * 0 for a makefile project. It stays 0 until a generated file matches.
	 */
	private int outputKind;
	/**
	 * loadedFromFile chooses between writing a new skeleton and updating an existing one. When
	 * exitOnError is false, every error handler in this class calls System.exit(1); when it is
	 * true, the handlers return or carry on instead.
	 */
	private boolean loadedFromFile, exitOnError = false;
	private static Logger log = Logger.getLogger("com.alvilia.imogen.export");
	/**
	 * Accumulators kept for the writer's whole life. includeDirs and defines are re-emitted in
	 * full after each compile job, and addedFiles stops a target path being listed twice.
	 */
	private ArrayList includeDirs = new ArrayList(), defines = new ArrayList(),
			addedFiles = new ArrayList();
	private final CompilerOptionMap pathResolver = CompilerOptionMap.getInstance();

	/**
	 * If any of the GUID, name, file base or project is null, only configName, platformName and
	 * exitOnError are set. Every later write then fails on the null fields.
	 */
	public VcprojWriter(String configName, String platformName, String projectGuid, String projectName,
			Project project, String fileBase, boolean onError) {
		this.configName = configName;
		this.platformName = platformName;
		exitOnError = onError;
		if (projectGuid == null || projectName == null || fileBase == null ||
				project == null)
			return;
		this.projectGuid = projectGuid;
		this.projectName = projectName;
		this.project = project;
		this.fileBase = fileBase;
		// Drops everything up to and including the first '/' and switches to backslashes, e.g.
		// "src/engine/core" becomes "engine\core"; this value is used in IntermediateDirectory.
		relativeDir = project.getDirectory().substring(project.getDirectory().indexOf('/') + 1);
		relativeDir = relativeDir.replace('/', '\\');
		platformTarget = project.getConfiguration().getName();
		// Sets the value returned by getPlatform: "ps3" is tested before "psp", and any other
		// configuration name gives "other".
		if (platformTarget.contains("ps3"))
			platform = "ps3";
		else if (platformTarget.contains("psp"))
			platform = "psp";
		else
			platform = "other";
	}

	// Creates the project skeleton, or finds the place for the configuration
	// in a loaded document, and then writes the configuration node.
	public final boolean writeProject(BuildRunner build, JobGroup job) {
		// Forced to "Win32" so that the configuration key searched in a loaded file matches the
		// Name that writeConfiguration writes, which also uses Win32 for every platform except the
		// plain case.
		platformName = "Win32";
		// A wildcard configuration name is never written.
		if (configName.contains("*"))
			return false;
		if (job.size() == 0)
			return false;

		try {
			// rootFolder is the first segment of sourceDir, e.g. "code\game\" gives "code";
			// toRelativePath uses it as its base folder.
			if (sourceDir.length() > 0)
				rootFolder = sourceDir.substring(0,
						sourceDir.indexOf('\\'));

			// new document: write the project skeleton
			if (!loadedFromFile) {
				log.info("Created " + sourceDir + fileBase + ".vcproj");
				Element root =
						document.createElement("VisualStudioProject");
				document.appendChild(root);

				root.setAttribute("ProjectType", "Visual C++");

				// The root Version attribute comes from the build options' export type, compared
				// without regard to case; any other export type stops the write before a
				// configuration is added.
				if (build.getOptions().getExporttype().compareToIgnoreCase("vs2008") == 0) {
					root.setAttribute("Version", "9.00");
				} else if (build.getOptions().getExporttype().compareToIgnoreCase("vs2005") == 0) {
					root.setAttribute("Version", "8.00");
				} else if (build.getOptions().getExporttype().compareToIgnoreCase("vs2003") == 0) {
					root.setAttribute("Version", "7.10");
				} else
					return false;

				root.setAttribute("Name", projectName);
				root.setAttribute("ProjectGUID", "{" + projectGuid + "}");
				root.setAttribute("RootNamespace", projectName);

				// Keyword and TargetFrameworkVersion come from the separately set vsVersion field,
				// not from the export type, so the two should agree.
				if (vsVersion.compareToIgnoreCase("vs2003") == 0)
					root.setAttribute("Keyword", "Win32Proj");
				else
					root.setAttribute("Keyword", "ManagedCProj");

				if (vsVersion.compareToIgnoreCase("vs2008") == 0)
					root.setAttribute("TargetFrameworkVersion", "131072");

				// add platform, tool, config, reference, file nodes and others
				root
						.appendChild(platformsElement =
								document.createElement("Platforms"));
				root.appendChild(document.createElement("ToolFiles"));
				root
						.appendChild(configurationsElement =
								document.createElement("Configurations"));
				root.appendChild(document.createElement("References"));
				root.appendChild(filesElement = document.createElement("Files"));
				root.appendChild(document.createElement("Globals"));
				// default platform
				Element platform = document.createElement("Platform");
				platformsElement.appendChild(platform);
				if (platformTarget.contains("ps3") || platformTarget.contains("psp"))
					platformName = "Win32";
				platform.setAttribute("Name", platformName);
				// source and header file filters for 2005 and 2008
				if ((vsVersion.compareToIgnoreCase("vs2005") == 0) ||
						(vsVersion.compareToIgnoreCase("vs2008") == 0)) {
					filesElement.appendChild(sourceFilter =
							document.createElement("Filter"));
					sourceFilter.setAttribute("Name", "Source Files");
					sourceFilter.setAttribute("Filter",
							"cpp;c;cc;cxx;def;odl;idl;hpj;bat;asm;asmx");
					sourceFilterGuid = GuidGenerator.createGuid();
					sourceFilter.setAttribute("UniqueIdentifier", sourceFilterGuid);

					filesElement.appendChild(headerFilter =
							document.createElement("Filter"));
					headerFilter.setAttribute("Name", "Header Files");
					headerFilter.setAttribute("Filter",
							"h;hpp;hxx;hm;inl;inc;xsd");
					headerFilterGuid = GuidGenerator.createGuid();
					headerFilter.setAttribute("UniqueIdentifier",
							headerFilterGuid);
				}
			} else // the document was loaded from an existing project.
			{
				try {
					log.info("Updated " + sourceDir + fileBase + ".vcproj");

					XPath xPath = XPathFactory.newInstance().newXPath();

					Element root =
							(Element) xPath.evaluate(
									"/VisualStudioProject", document,
									XPathConstants.NODE);
					root.setAttribute("ProjectGUID", "{" + projectGuid + "}");
					// Must run before the lookup, because outputName is matched against the
					// existing node's ConfigurationType attribute.
					resolveOutputType();

					// Builds the same Name string that writeConfiguration writes, e.g. configName
					// "Debug" with a ps3 target gives "PS3 Debug|Win32", and a static target gives
					// "Debug Static|Win32".
					String key =
							configName + "|" +
									platformName;
					if (platformTarget.contains("ps3"))
						key =
								"PS3 " + configName + "|" +
										platformName;
					else if (platformTarget.contains("psp"))
						key =
								"PSP " + configName + "|" +
										platformName;
					else if (platformTarget.contains("static"))
						key =
								configName + " Static" + "|" +
										platformName;
					else if (platformTarget.contains("dll"))
						key =
								configName + " Dll" + "|" +
										platformName;

					// A node counts as the same configuration only if both its Name and its
					// ConfigurationType match, so a change of output type adds a second node
					// instead of replacing the first.
					Node oldConfig =
							findConfiguration("Configuration", key, document,
									outputName);
					// we are overwriting.
					if (oldConfig != null) {
						// The old node is removed, and its parent becomes the place where the
						// rewritten configuration is appended, so a rerun replaces the
						// configuration rather than duplicating it.
						configurationsElement =
								(Element) oldConfig.getParentNode();
						configurationsElement.removeChild(oldConfig);
						// get the source file node so that we can append things to it
						sourceFilter =
								findConfiguration("Filter", "Source Files",
										document, null);
						log.info("Updated " +
								configName.toLowerCase() +
								" configuration for " +
								fileBase + ".vcproj");
					} else {
						// No matching configuration: the new one is appended under the root's
						// Configurations element.
						configurationsElement =
								(Element) xPath.evaluate(
										"/VisualStudioProject/Configurations",
										document, XPathConstants.NODE);
						sourceFilter =
								findConfiguration("Filter", "Source Files",
										document, null);
						log.info("Added " +
								configName.toLowerCase() +
								" configuration for " +
								fileBase + ".vcproj");
					}
				} catch (Exception e1) {
					System.out.println("An Exception occurred, code =  " +
							e1.getMessage().toString());

					// there was a problem modifying the .vcproj file.
					log.setLevel(Level.SEVERE);
					log
							.severe("Error occurred while processing " +
									configName.toLowerCase() +
									" configuration for " +
									fileBase + ".vcproj\n" +
									e1.getMessage().toString());
					if (exitOnError == false)
						System.exit(1);
					return false;
				}
			}

			// no matter whether we are creating, overwriting, or updating
			// we still need to write a configuration node.
			if (writeConfiguration(build, job)) {
				return true;
			} else
				return false;

		} catch (Exception e1) {
			System.out.println("An Exception occurred, code =  " + e1.getMessage().toString());
			if (exitOnError == false)
				System.exit(1);
		}

		// Reached only after a caught error when the process does not exit, and the result is then
		// false.
		return false;

	}

	// Writes an entire configuration node
	private boolean writeConfiguration(BuildRunner build, JobGroup job) {
		Element tool = null;
		Element compilerTool = null;
		Element linkerTool = null;
		Element configuration = null;
		Element currentFile = null;

		// Also checked here because writeConfiguration does the work for both new and loaded
		// documents.
		if (job.size() == 0)
			return false;

		try {
			// new node for the config
			configurationsElement.appendChild(configuration =
					document.createElement("Configuration"));
			// name the configuration after the target
			if (platformTarget.contains("ps3")) {
				platformName = "Win32";
				configuration.setAttribute("Name",
						"PS3 " +
								configName + "|" +
								platformName);
			} else if (platformTarget.contains("psp")) {
				platformName = "Win32";
				configuration.setAttribute("Name",
						"PSP " +
								configName + "|" +
								platformName);
			} else if (platformTarget.contains("static")) {
				platformName = "Win32";
				configuration.setAttribute("Name",
						configName + " Static" +
								"|" +
								platformName);
			} else if (platformTarget.contains("dll")) {
				platformName = "Win32";
				configuration.setAttribute("Name",
						configName + " Dll" +
								"|" +
								platformName);
			}
			// if we are skipping all configurations...
			else {
				if (configName.compareTo("*") == 0)
					return false;
				configuration.setAttribute("Name",
						configName + "|" +
								platformName);
			}
			try {
				// configure for this target
				Configuration config = project.getConfiguration();
				resolveOutputType();
				String nameString = config.getName();
				// libSubdir is "win32_static\vc80" only when the name holds both "win32_static"
				// and "vc80"; every other name falls back to "win32_static\vc71".
				if (nameString.contains("win32_static") && nameString.contains("vc80"))
					libSubdir = "win32_static\\vc80";
				// vc71 by default
				else
					libSubdir = "win32_static\\vc71";

				nameString = project.getConfiguration().getName();
				if (nameString != null) {
					if (nameString.contains("static"))
						linkType = "static";
					else
						linkType = "dynamic";
					// vc80 is tested before vc71 and vc90. A name with none of these leaves
					// compilerVersion as it was, which is null on the first call.
					if (nameString.contains("vc80"))
						compilerVersion = "vc80";
					else if (nameString.contains("vc71"))
						compilerVersion = "vc71";
					else if (nameString.contains("vc90"))
						compilerVersion = "vc90";
				}
			} catch (Exception e1) {
				System.out.println("An Exception occurred, code =  " + e1.getMessage().toString());
				if (exitOnError == false)
					System.exit(1);
			}

			// E.g. linkType "static" and compilerVersion "vc80" give
			// "$(ProjectDir)lib\Win32_static\vc80\$(ConfigurationName)".
			configuration.setAttribute("OutputDirectory",
					"$(ProjectDir)lib\\" +
							platformName + "_" +
							linkType + "\\" +
							compilerVersion +
							"\\$(ConfigurationName)");
			// Built from relativeDir and libSubdir, e.g.
			// "$(ProjectDir)output\engine\core\win32_static\vc71\$(ConfigurationName)".
			configuration.setAttribute("IntermediateDirectory",
					"$(ProjectDir)output\\" +
							relativeDir + "\\" +
							libSubdir +
							"\\$(ConfigurationName)");
			configuration.setAttribute("ConfigurationType",
					outputName);
			configuration.setAttribute("CharacterSet", "2");
			configuration.setAttribute("ManagedExtensions", "0");

			// tool nodes; compiler and linker options are filled in from the jobs below
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCPreBuildEventTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCCustomBuildTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCXMLDataGeneratorTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCWebServiceProxyGeneratorTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCMIDLTool");
			configuration.appendChild(compilerTool = document.createElement("Tool"));
			compilerTool.setAttribute("Name", "VCCLCompilerTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCManagedResourceCompilerTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCResourceCompilerTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCPreLinkEventTool");
			configuration.appendChild(linkerTool = document.createElement("Tool"));
			linkerTool.setAttribute("Name", "VCLinkerTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCLibrarianTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCALinkTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCXDCMakeTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCBscMakeTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCFxCopTool");
			configuration.appendChild(tool = document.createElement("Tool"));
			tool.setAttribute("Name", "VCPostBuildEventTool");

			// iterate through each build job
			Iterator iter = job.iterator();

			while (iter.hasNext()) {
				Job file = (Job) iter.next();
				file.onStart();
			}
			// Takes a copy of getJobs() so the loop works on a fixed list, and its size sets the
			// progress total.
			List jobs = new LinkedList((Collection) job.getJobs());
			build.setProgressTotal(jobs.size());
			iter = jobs.iterator();

			// for each job, add its compiler and linker options
			// and the files it uses.
			while (iter.hasNext()) {
				Job buildJob = (Job) iter.next();
				String c = buildJob.commands.toString();

				// When updating a loaded file, only tool flags are written; the file list already
				// in the document is left untouched.
				if (loadedFromFile == true) {
					String desc = buildJob.getName();
					if (buildJob.getSourceTarget().getConfiguration().getFullName().contains(compilerTag)) {
						if (desc.contains("Compiling [C++]")) {
							addCompileFlags(c, compilerTool);
						} else if (desc.contains("Linking")) {
							addLinkFlags(c, linkerTool);
						}
					}

				} else {
					String desc = buildJob.getName();

					// Only jobs whose source configuration full name contains compilerTag
					// contribute, so compilerTag has to be set before this runs.
					if (buildJob.getSourceTarget().getConfiguration().getFullName().contains(compilerTag)) {
						if (desc.contains("Compiling [C++]")) {
							addCompileFlags(c, compilerTool);
							// Keeps the text from two characters past the first ':' up to but not
							// including the last character, e.g. "in: c/x.cpp]" gives "c/x.cpp".
							String fileName = buildJob.getInputList().toString();
							fileName =
									fileName.substring(
											fileName.indexOf(':') + 2,
											fileName.length() - 1);
							fileName = toRelativePath(fileName, 0);

							// files go under the Source Files filter for 2005 and 2008
							if ((vsVersion.compareToIgnoreCase("vs2005") == 0) ||
									(vsVersion.compareToIgnoreCase("vs2008") == 0)) {
								sourceFilter.appendChild(currentFile =
										document.createElement("File"));
							} else if (vsVersion.compareToIgnoreCase("vs2003") == 0) {
								filesElement.appendChild(currentFile =
										document.createElement("File"));
							} else
								filesElement.appendChild(currentFile =
										document.createElement("File"));
							fileName = fileName.replace('/', '\\');
							currentFile.setAttribute("RelativePath", fileName);
						} else if (desc.contains("Linking")) {
							addLinkFlags(c, linkerTool);
						}

						// For every matching job, including link jobs, the target's path is made
						// relative and listed once; addedFiles carries over between
						// configurations, so a path listed earlier is skipped.
						String fileName = buildJob.getSourceTarget().findTarget().getFullPath();
						fileName = toRelativePath(fileName, 0);
						if (!addedFiles.contains(fileName)) {
							addedFiles.add(fileName);
							// files go under the Source Files filter for 2005 and 2008
							if ((vsVersion.compareToIgnoreCase("vs2005") == 0) ||
									(vsVersion.compareToIgnoreCase("vs2008") == 0)) {
								sourceFilter.appendChild(currentFile =
										document.createElement("File"));
							} else if (vsVersion.compareToIgnoreCase("vs2003") == 0) {
								filesElement.appendChild(currentFile =
										document.createElement("File"));
							} else
								filesElement.appendChild(currentFile =
										document.createElement("File"));
							fileName = fileName.replace('/', '\\');
							currentFile.setAttribute("RelativePath", fileName);
						}
					}
				}
			}

		} catch (Exception e1) {
			System.out.println("An Exception occurred, code =  " + e1.getMessage().toString());
			// Removes a half-written Configuration node so a failed write leaves no partial node
			// in the document.
			if (configuration != null && configuration.getParentNode() != null)
				configuration.getParentNode().removeChild(configuration);
			if (exitOnError == false)
				System.exit(1);
			return false;
		}

		return true;
	}

	private void resolveOutputType() {
		// what sort of thing will this target create?
		BuildFileSet targetFiles = project.getGeneratedFiles();
		// Scans every generated file, and a later match overwrites an earlier one, e.g.
		// ["app.exe", "app.lib"] ends with outputKind 4. The ".lib"/".a" test comes first, so a
		// name containing ".a" anywhere is treated as a library.
		for (int j = 0; j < targetFiles.size(); j++) {
			String generated = (String) targetFiles.get(j);
			if (generated.contains(".lib") || generated.contains(".a")) {
				this.outputName =
						CompilerOptionMap.getOption(".lib");
				this.outputKind = 4;
			}

			else if (generated.contains(".exe")) {
				this.outputName = CompilerOptionMap.getOption(".exe");
				this.outputKind = 1;
			} else if (generated.contains(".dll")) {
				this.outputName = CompilerOptionMap.getOption(".dll");
				this.outputKind = 2;
			} else if (generated.contains(".makefile")) {
				this.outputName =
						CompilerOptionMap.getOption(".makefile");
				this.outputKind = 0;
			}

		}
	}

	/**
	 * Splits a link command on whitespace and maps it onto linker attributes: library paths,
	 * library files and the -o output file are collected and written at the end, and every other
	 * known option is set straight away through CompilerOptionMap.
	 */
	private void addLinkFlags(String c, Element tool) {
		try {
			StringTokenizer tokens = new StringTokenizer(c);
			String token = null;
			String libPaths = "", libFiles = "", outFile = "";
			while (tokens.hasMoreTokens()) {
				token = tokens.nextToken();
				// Tokens referring to the Visual Studio tools environment variables are dropped
				// entirely.
				if (token.contains("VS80COMNTOOLS") || token.contains("VS90COMNTOOLS") || token.contains("VS71COMNTOOLS"))
					continue;
				String attVal = CompilerOptionMap.getOption(token);
				// The token after "-o" is consumed here as the output file; if "-o" is the last
				// token, nextToken throws and the catch below handles it.
				if (token.contentEquals("-o")) {
					// use the one after the target flag
					String thisToken = tokens.nextToken();
					outFile = thisToken;
				} else {
					// Keeps the text after the first ':', e.g. "/LIBPATH:c:/libs" gives "c:/libs";
					// each path is followed by ';'.
					if (token.contains("/LIBPATH") || token.contains("-L")) {
						libPaths += token.substring(token.indexOf(':') + 1);
						libPaths += ";";
					} else if (token.contains(".lib") || token.contains(".a")) {
						libFiles += token;
						libFiles += " ";

					} else if (token.contains(".a")) {
						libFiles += token;
						libFiles += " ";
					} else if (attVal != null) {
						String attName = "";
						attName = CompilerOptionMap.getAttributeName(token);
						attVal = CompilerOptionMap.getAttributeValue(token);
						if (attName.length() > 0)
							tool.setAttribute(attName, attVal);
					}
				}
			}

			if (libPaths.length() > 0) {
				libPaths = libPaths.replace('/', '\\');
				tool.setAttribute(
						CompilerOptionMap.getAttributeName("/LIBPATH"),
						libPaths);
			}
			// The file list always ends with a space, so a length over 1 means at least one
			// library was found.
			if (libFiles.length() > 1) {
				libFiles = libFiles.replace('/', '\\');
				tool.setAttribute("AdditionalDependencies", libFiles);
			}
			if (outFile.length() > 1) {
				outFile = outFile.replace('/', '\\');
				tool.setAttribute("OutputFile", outFile);
			}
		} catch (Exception e1) {
			System.out.println("An Exception occurred, code =  " + e1.getMessage().toString());
			if (exitOnError == false)
				System.exit(1);
		}
	}

	/**
	 * Maps a compile command onto compiler attributes. Include and define tokens feed the
	 * instance-wide lists, which are then written out in full; every other known option is set
	 * directly through CompilerOptionMap.
	 */
	private void addCompileFlags(String c, Element tool) {
		try {
			StringTokenizer tokens = new StringTokenizer(c);
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				String attVal = CompilerOptionMap.getOption(token);
				// Matches "-I" or "/I" anywhere in the token and strips the first two characters.
				// toRelativePath with mode 1 only switches to backslashes, and empty or duplicate
				// entries are skipped.
				if ((token.contains("-I") || token.contains("/I")) &&
						(token.contains("VS80COMNTOOLS") == false &&
								token.contains("VS90COMNTOOLS") == false && token.contains("VS71COMNTOOLS") == false)) {
					token = toRelativePath(token.substring(2), 1);
					if (!includeDirs.contains(token) && token.length() > 0)
						includeDirs.add(token);
				} else if (token.contains("-D") || token.contains("/D")) {
					// The define name is everything after the first two characters. Platform
					// defines are added only when a new user define is recorded, and each only if
					// it is not already present.
					if (!defines.contains(token.substring(2))) {
						defines.add(token.substring(2));
						if (platformTarget.contains("ps3")) {
							if (!defines.contains("SN_TARGET_PS3"))
								defines.add("SN_TARGET_PS3");
							if (!defines.contains("__GCC__"))
								defines.add("__GCC__");
						}
						if (platformTarget.contains("psp")) {
							if (!defines.contains("SN_TARGET_PSP_HW"))
								defines.add("SN_TARGET_PSP_HW");
						}

					}
				} else if (attVal != null) {
					String attName = CompilerOptionMap.getAttributeName(token);
					// For an executable, /MDd and /MD are replaced by the values for /MTd and /MT;
					// every other option keeps its own mapped value.
					String attributeSetting =
							(outputKind == 1 && token.contentEquals("/MDd")) ?
									CompilerOptionMap.getAttributeValue("/MTd") :
									(outputKind == 1 && token.contentEquals("/MD")) ?
											CompilerOptionMap.getAttributeValue("/MT") :
											CompilerOptionMap.getAttributeValue(token);
					tool.setAttribute(attName, attributeSetting);
				}

			}

			// _STATIC_LIB is added only for a static link of a library output.
			if (defines.size() > 0) {
				if (linkType.compareTo("static") == 0 &&
						outputKind == 4) {
					if (!defines.contains("_STATIC_LIB"))
						defines.add("_STATIC_LIB");
				}

				// Turns the list's text form into the attribute format, e.g. [A, B] becomes " A; B
				// ", and slashes become backslashes, defines included.
				String argsList = defines.toString();
				argsList = argsList.replace(',', ';');
				argsList = argsList.replace('[', ' ');
				argsList = argsList.replace(']', ' ');
				argsList = argsList.replace('/', '\\');
				tool.setAttribute("PreprocessorDefinitions", argsList);

			}

			if (includeDirs.size() > 0) {
				String includesList = includeDirs.toString();
				includesList = includesList.replace(',', ';');
				includesList = includesList.replace('[', ' ');
				includesList = includesList.replace(']', ' ');
				includesList = includesList.replace('/', '\\');
				tool.setAttribute("AdditionalIncludeDirectories",
						includesList);

			}

		} catch (Exception e1) {
			System.out.println("An Exception occurred, code =  " + e1.getMessage().toString());
			if (exitOnError == false)
				System.exit(1);
		}
	}

	/**
	 * Walks every element with the given tag in document order and returns the first one whose
	 * Name equals toFind, ignoring case. When subTag is given, that element's ConfigurationType
	 * must also match it.
	 */
	private static Element findConfiguration(String tagName, String toFind, Document doc, String subTag) {
		// all elements with the given tag
		NodeList nodes = doc.getElementsByTagName(tagName);
		int length = nodes.getLength();
		Element valNode = null;
		for (int i = 0; i < length; i++) {
			// get an individual node
			valNode = (Element) nodes.item(i);
			// get the attributes collection
			NamedNodeMap attrs = valNode.getAttributes();
			if (attrs.getLength() > 0) {
				// get Name
				Node attr = attrs.getNamedItem("Name");
				// Stops the whole search as soon as an element that has attributes lacks a Name,
				// even if a later element would match.
				if (attr == null)
					return null;
				String ret = attr.getTextContent();

				if (ret.compareToIgnoreCase(toFind) == 0) {
					if (subTag != null) {

						Node child = attrs.getNamedItem("ConfigurationType");
						ret = child.getTextContent();
						if (ret.compareToIgnoreCase(subTag) == 0) {
							return (Element) nodes.item(i);
						}
					} else
						return (Element) nodes.item(i);
				}
			}
		}
		return null;
	}

	// Collapses doubled backslashes in a path; a leading pair is kept.
	public static String collapseBackslashes(String path) {
		StringBuffer buffer = new StringBuffer(path);
		int place = 0;
		int removed = 0;
		boolean finished = false;
		// Searches the unchanged input but deletes from the buffer, so each index is shifted by
		// the count already removed. E.g. "a\\b" gives "a\b", and a run of three backslashes also
		// becomes one.
		while (finished == false) {
			// A match at position 0 is stepped over without deletion, so a leading "\\" survives;
			// no match returns -1 and ends the loop.
			place = path.indexOf("\\\\", place);
			if (place > 0) {
				// positions in the buffer shift by the characters already removed
				buffer = buffer.deleteCharAt(place - removed);
				removed += 1;
				place += 1;
			} else if (place == 0)
				place += 1;
			if (place == -1)
				finished = true;
		}
		return buffer.toString();

	}

	// Converts a path to one relative to the folder of the project file.
	// With relative == 1 only the separators are converted; with relative == 2
	// the path is made relative to the output path.
	// The relative path is in the form ( ..\ )(no. of ProjectPath Name Parts) (DirectoryName) (FileName and Extension)
	public final String toRelativePath(String absolute, int relative) {
		// Every path calculation below is anchored on rootFolder, so writeProject must have set it
		// from sourceDir first.
		String base = rootFolder + '\\';
		absolute = absolute.replace('/', '\\');
		// Mode 1 returns before collapsing, so doubled backslashes stay in include paths.
		if (relative == 1) {
			return absolute;
		}
		absolute = collapseBackslashes(absolute);
		String newFileName, containerDir;
		String dotRelative = "";
		int uplevels = 0, counter = 1;
		if (absolute.contains(base)) {
			// containerDir is the project file's folder without its trailing backslash, cut to
			// start at the base, e.g. "d:\code\game\game.vcproj" with root "code" gives
			// "code\game".
			containerDir =
					projectFile.substring(0,
							projectFile.lastIndexOf("\\"));
			containerDir =
					containerDir.substring(
							containerDir.indexOf(base),
							containerDir.length());

			if (relative == 0) {
				newFileName =
						absolute.substring(
								0,
								absolute.lastIndexOf('\\') + 1);
				// first check if it needs dotRelative; file name is in my project (or sibling)
				if (newFileName.compareTo(containerDir) == 0) {
					// The collapse turns ".\\main.cpp" into ".\main.cpp", since the name part
					// starts with its own backslash.
					String newAbs =
							".\\" +
									absolute.substring(absolute.lastIndexOf('\\'));
					newAbs = collapseBackslashes(newAbs);
					absolute = newAbs;
					return absolute;
				} else // the file is below the project folder
				{
					// E.g. containerDir "code\game" and absolute "code\game\src\a.cpp" give
					// ".\src\a.cpp". Mode 0 files that fail both tests fall through to the
					// outside-folder handling.
					if (newFileName.startsWith(containerDir)) {

						String newAbs =
								".\\" +
										absolute.substring(
												containerDir.length(),
												absolute.length());
						newAbs = collapseBackslashes(newAbs);
						absolute = newAbs;
						return absolute;
					}
				}
			}
			// the file is outside the project folder.
			if (rootFolder.compareToIgnoreCase(
					outputPath.indexOf('\\') == -1 ? outputPath : outputPath.substring(0,
							outputPath.indexOf('\\'))) == 0) {
				// The output path's first segment is compared with rootFolder, ignoring case. On
				// the same root, the path after the base is used, and mode 2 returns it with no
				// leading "..\".
				if (relative == 2) {
					return absolute.substring(
							absolute.indexOf(base) + base.length());
				}
				newFileName = absolute.substring(
						absolute.indexOf(base) + base.length());

			} else // the output path is under a different root folder.
			{
				// Adds one "..\" per backslash in the output path's folder, e.g. outputPath
				// "out\vs\p.sln" with "code\lib\x.cpp" gives "..\..\code\lib\x.cpp".
				if (relative == 2) {
					String thisAbs =
							absolute.substring(absolute.indexOf(base), absolute.length());
					String parentFolder =
							outputPath.substring(0,
									outputPath.lastIndexOf('\\') + 1);
					for (counter = 0; counter < parentFolder.length(); counter++) {
						counter = parentFolder.indexOf('\\', counter);
						if (counter == -1)
							break;
						uplevels++;
					}
					for (counter = 0; counter < uplevels; counter++) {
						dotRelative += "..\\";
					}
					dotRelative += thisAbs;
					return dotRelative;

				}
				newFileName =
						absolute.substring(absolute.indexOf(base));
			}
			String containerDirUpLevel =
					"";
			// Climbs one level per backslash left in containerDir, e.g. "code\game" with
			// "lib\x.cpp" on the same root gives "..\lib\x.cpp". uplevels starts at 0 here because
			// only one counting branch runs per call.
			if (containerDir.lastIndexOf('\\') == containerDir.length() - 1)
				containerDir =
						containerDir.substring(0,
								containerDir.length() - 1);

			for (counter = 0; counter < containerDir.length(); counter++) {
				counter = containerDir.indexOf('\\', counter);
				if (counter == -1)
					break;
				uplevels++;
			}
			for (counter = 0; counter < uplevels; counter++) {
				containerDirUpLevel += "..\\";

			}
			containerDirUpLevel += newFileName;
			return containerDirUpLevel;

		}
		// root folder wasn't part of absolute path name.
		// we'll assume absolute path was given.
		else {
			// Paths outside rootFolder come back with backslashes and collapsed separators, but
			// are otherwise unchanged.
			return absolute;
		}

	}

	/**
	 * Fills document from projectFile, and loadedFromFile records whether an existing project was
	 * read. Its exit flag plays the same part as exitOnError: false means System.exit(1) on any
	 * error other than a missing file.
	 */
	public final void loadDocument(boolean exit) {
		// read in the vcproj for this project
		DocumentBuilderFactory factory =
				DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			// project files need no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
			try {
				if (projectFile != null) {
					document = builder.parse(new File(projectFile));
					loadedFromFile = true;
				} else {
					// no project file; create a new one
					document = builder.newDocument();
					loadedFromFile = false;
				}
			} catch (FileNotFoundException fe) {
				// missing file; start a new document
				document = builder.newDocument();
				loadedFromFile = false;
				log.setLevel(Level.WARNING);
				log.warning("File not found exception for configuration " +
						fileBase + ".vcproj\n" +
						fe.getMessage().toString());
			} catch (IOException ioe) {
				log.setLevel(Level.SEVERE);
				log.severe("Error while trying to read or create configuration " +
						configName.toLowerCase() +
						" configuration " +
						fileBase + ".vcproj\n" +
						ioe.getMessage().toString());
				System.out.println("Error while trying to read or create Document " +
						ioe);
				// With exit set to true, document keeps its earlier value, which may be null, and
				// writeProject would then fail.
				if (exit == false)
					System.exit(1);

			} catch (SAXException e1) {
				log.setLevel(Level.SEVERE);
				log.severe("Error while trying to read or create configuration " +
						configName.toLowerCase() +
						" configuration " +
						fileBase + ".vcproj\n" +
						e1.getMessage().toString());
				System.out.println("Error while trying to read or create Document " +
						e1);
				if (exit == false)
					System.exit(1);
			}
		} catch (ParserConfigurationException e2) {
			log.setLevel(Level.SEVERE);
			log.severe("Error while trying to read or create configuration " +
					configName.toLowerCase() +
					" configuration " +
					fileBase + ".vcproj\n" +
					e2.getMessage().toString());
			System.out.println("Error while trying to instantiate DocumentBuilder " +
					e2);

			if (exit == false)
				System.exit(1);
		}
	}

	/**
	 * Same as loadDocument, but reads the project from XML text; null text gives an empty new
	 * document with loadedFromFile false.
	 */
	public final void parseDocument(String project) {
		// read in the vcproj for this project
		DocumentBuilderFactory factory =
				DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			// project files need no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
			try {
				// An empty document is created first, so it remains in place if parsing fails;
				// after an IOException or SAXException, loadedFromFile keeps its earlier value.
				document = builder.newDocument();
				if (project != null) {
					document =
							builder.parse(new InputSource(
									new StringReader(project)));
					loadedFromFile = true;
				} else {
					loadedFromFile = false;
				}
			} catch (FileNotFoundException fe) {
				log.setLevel(Level.SEVERE);
				log.severe("Error while trying to read or create configuration " +
						configName.toLowerCase() +
						" configuration for " +
						fileBase + ".vcproj\n" +
						fe.getMessage().toString());
				loadedFromFile = false;
			} catch (IOException ioe) {
				log.setLevel(Level.SEVERE);
				log.severe("Error while trying to read or create configuration " +
						configName.toLowerCase() +
						" configuration for " +
						fileBase + ".vcproj\n" +
						ioe.getMessage().toString());
				System.out.println("Error while trying to read or create Document " +
						ioe);
				if (exitOnError == false)
					System.exit(1);
			} catch (SAXException e1) {
				log.setLevel(Level.SEVERE);
				log.severe("Error while trying to read or create configuration " +
						configName.toLowerCase() +
						" configuration for " +
						fileBase + ".vcproj\n" +
						e1.getMessage().toString());
				System.out.println("Error while trying to read or create Document " +
						e1);
				if (exitOnError == false)
					System.exit(1);
			}
		} catch (ParserConfigurationException e2) {
			log.setLevel(Level.SEVERE);
			log.severe("Error while trying to read or create configuration " +
					configName.toLowerCase() +
					" configuration for " +
					fileBase + ".vcproj\n" +
					e2.getMessage().toString());
			System.out.println("Error while trying to instantiate DocumentBuilder " +
					e2);

			if (exitOnError == false)
				System.exit(1);
		}
	}

	/**
	 * @return Returns the projectGuid.
	 */
	public final String getProjectGuid() {
		return projectGuid;
	}

	/**
	 * @return Returns the projectName.
	 */
	public final String getProjectName() {
		return projectName;
	}

	/**
	 * @return Returns the sourceDir.
	 */
	public final String getSourceDir() {
		return sourceDir;
	}

	/**
	 * @param sourceDir The sourceDir to set.
	 */
	public final void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}

	/**
	 * @return Returns the relativeDir.
	 */
	public final String getRelativeDir() {
		return relativeDir;
	}
	
	/**
	 * Replaces the value worked out in the constructor; writeConfiguration reads it when building
	 * IntermediateDirectory.
	 */
	public final void setRelativeDir(String relativeDir) {
		this.relativeDir = relativeDir;
	}

	/**
	 * @return Returns the projectFile.
	 */
	public final String getProjectFile() {
		return projectFile;
	}

	/**
	 * @param projectFile The projectFile to set.
	 */
	public final void setProjectFile(String projectFile) {
		this.projectFile = projectFile;
	}

	/**
	 * @return Returns the compilerVersion.
	 */
	public final String getCompilerVersion() {
		// Set only by writeConfiguration from the configuration name, so it is null before the
		// first write or when no vc tag is found.
		return compilerVersion;
	}
	
	/**
	 * Jobs are written only if their configuration full name contains this tag.
	 */
	public final String getCompilerTag() {
		return compilerTag;
	}

	/**
	 * @param compilerTag The compilerTag to set.
	 */
	public final void setCompilerTag(String compilerTag) {
		this.compilerTag = compilerTag;
	}

	/**
	 * @return Returns the fileBase.
	 */
	public final String getFileBase() {
		return fileBase;
	}

	/**
	 * @param fileBase The fileBase to set.
	 */
	public final void setFileBase(String fileBase) {
		this.fileBase = fileBase;
	}

	/**
	 * @return Returns the vsVersion.
	 */
	public final String getVsVersion() {
		return vsVersion;
	}

	/**
	 * @param vsVersion The vsVersion to set.
	 */
	public final void setVsVersion(String vsVersion) {
		this.vsVersion = vsVersion;
	}

	/**
	 * @param outputPath The outputPath to set.
	 */
	public final void setOutputPath(String outputPath) {
		// toRelativePath compares this path's first segment with rootFolder, and counts the
		// backslashes in its folder part to work out how many "..\" to add.
		this.outputPath = outputPath;
	}

	/**
	 * @return Returns the platformTarget.
	 */
	public final String getPlatformTarget() {
		return platformTarget;
	}

	/**
	 * @return Returns the platform.
	 */
	public final String getPlatform() {
		// One of "ps3", "psp" or "other", or null if the constructor returned early.
		return platform;
	}
}
