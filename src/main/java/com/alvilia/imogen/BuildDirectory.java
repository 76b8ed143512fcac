/*
 * Loads one project file's contents into a directory-level model and keeps the state needed to
 * build and clean it. construct reads the directory, checks the active configuration against the
 * valid-configurations attribute and takes the configuration map from the registry or from the
 * parent target's root. It then calls parseElements, which turns child elements into targets,
 * search rules, explicit jobs, nested builds and named job sets, and collects their jobs. During a
 * build, recordFile fills writtenFiles. cleanStaleFiles then compares that set with the one saved
 * for the same name and configuration, and saves the new set.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.command.CommandLauncher;
import com.alvilia.imogen.builder.job2.ExplicitJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.TargetNotFoundException;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.WildcardFilter;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.xml.ElementException;
import com.alvilia.imogen.xml.ParserRegistry;
import com.alvilia.imogen.xml.XmlElement;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;
import com.alvilia.util.Formats;
import com.alvilia.util.SortedArrayMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * An intermediary to a project file
 * 
 */
public class BuildDirectory implements Constructible, Browsable, Comparable {
	/**
	 * The name of the directory containing the project file
	 */
	private String directory;
	/**
	 * Derived from directory by FileUtil.getInversePath and recomputed wherever directory is
	 * assigned (construct, setDirectory and the copying constructor); parseElements resolves build
	 * paths against it.
	 */
	private String inversePath;
	/**
	 * a friendly name to identify the directory
	 */
	private String name;
	/**
	 * The repository into which the project file should be read
	 */
	private Workspace repository;
	/**
	 * The current configuration
	 */
	private Configuration configuration;
	/**
	 * All known configurations
	 */
	private ConfigurationMap configurations;
	/**
	 * A list of all targets in the parsed project
	 */
	protected List targets;
	/**
	 * Taken from the parent target in construct, null for a top-level directory, and shared with
	 * directories made by the copying constructor.
	 */
	private TargetTypes targetType;
	/**
	 * Explicit jobs in parse order; their names must be unique, ignoring case, unless a job
	 * replaces others.
	 */
	private List explicitJobs;
	private List searchRules;
	private XmlElement rules;
	private XmlElement tools;
	/**
	 * Nested build directories from build elements and addBuild; collectDependencies walks them.
	 */
	private List builds = new ArrayList();
	private CommandList cleanCommands;
	/**
	 * Files recorded during this run, ordered by the platform's comparator; cleanStaleFiles
	 * compares this set with the one saved by the previous run.
	 */
	private BuildFileSet writtenFiles;
	/**
	 * Names or wildcard patterns from valid-configurations; empty until construct fills it.
	 */
	private BuildFileSet validConfigurations = new BuildFileSet(String.class);
	/**
	 * Job lists keyed by job-set name; construct creates the map just before parseElements, which
	 * inserts into it.
	 */
	private SortedArrayMap jobSets;
	/**
	 * All jobs returned by parsing this directory; when this directory is a nested build, the
	 * parent adds them to its own job list.
	 */
	private BuildFileSet buildJobs;

	public BuildDirectory() {
		targets = new ArrayList();
		searchRules = new ArrayList();
		explicitJobs = new ArrayList();
		writtenFiles = new BuildFileSet(String.class);
		writtenFiles.setComparator(Platform.getComparator());
	}

	/**
	 * Dispatches each child by element name and returns the jobs it produced, in element order: a
	 * target adds its job and then its preprocesses, a search rule its results, a build the jobs
	 * of the nested directory. Names in the final check are skipped here, and any other name
	 * fails.
	 */
	public final List parseElements(DocumentParser parser, List children)
			throws ElementException {
		List jobs = new ArrayList();

		// Parse each child element
		for (Iterator itChild = children.iterator(); itChild.hasNext();) {
			XmlElement child = (XmlElement) itChild.next();
			String name;
			if ((name = child.getName()).equals("build")) {
				String buildDirectory = parser.resolveValue(null, child
						.getText().trim());
				// The element text is resolved, made relative through inversePath, prefixed with
				// directory and normalized, so the build path is taken relative to this project's
				// directory.
				buildDirectory = FileUtil.normalize(directory
						+ FileUtil.resolve(buildDirectory, inversePath));

				try {
					// The configuration attribute defaults to the parser's current configuration
					// and is itself resolved; when parseProject returns null, nothing is added.
					String r = child.getAttribute("configuration", parser
							.getConfigName());
					BuildDirectory build;
					if ((build = repository.parseProject(buildDirectory,
							parser.resolveValue(null, r), null, child
									.getBooleanAttribute("optional", false))) != null) {
						builds.add(build);
						jobs.addAll(build.buildJobs);
					}
				} catch (BuildRuleException g) {
					// Rethrown with the element attached so the error points at the build element.
					throw new ElementException(g, child);
				}
			} else if (name.equals("target")) {
				Target target = (Target) parser.createElement(Target.class,
						this, child);
				targets.add(target);
				jobs.add(target.getJob());
				jobs.addAll(target.getPreprocesses());
			} else if (name.equals("searchrule")) {
				SearchRule rule = (SearchRule) parser.createElement(
						SearchRule.class, this, child);
				searchRules.add(rule);
				jobs.addAll(rule.getResults());
			} else if (name.equals("job")) {
				ExplicitJob explicitJob = (ExplicitJob) parser.createElement(
						ExplicitJob.class, this, child);

				// Jobs that replace others skip the uniqueness check but are still listed and
				// returned.
				if (!explicitJob.getReplaces().isEmpty()) {
					// no uniqueness check for these jobs
				} else {
					for (Iterator itExisting = explicitJobs.iterator(); itExisting
							.hasNext();) {
						ExplicitJob existingJob = (ExplicitJob) itExisting
								.next();

						// The comparison ignores case, so 'Copy' and 'copy' clash.
						if (explicitJob.getName().equalsIgnoreCase(
								existingJob.getName())) {
							throw new ElementException(
									"Post-process <job> name must be unique",
									child);
						}
					}
				}
				explicitJobs.add(explicitJob);
				jobs.add(explicitJob);
			} else if (name.equals("job-set")) {
				// A job set is parsed with this same method, so its targets, rules and jobs still
				// join this directory's lists, but its jobs go only into the set, not into the
				// returned list.
				List jobsList = parseElements(parser, child.getChildren());
				String setName = child.getRequiredAttribute("name");

				jobSets.insertEntry(setName, jobsList);
			} else if (!name.equals("parse") && !name.equals("rules")
					&& !name.equals("tools") && !name.equals("configurations")
					&& !name.equals("clean")) {
				throw new ElementException("Unrecognised element <" + name + ">", child);
			}
		}

		return jobs;
	}

	/**
	 * Deletes each file in the saved state for this name and configuration that this run did not
	 * record and for which the workspace holds no resource; a failed delete only warns. The saved
	 * state is then replaced by this run's files, so this must run after every recordFile call.
	 */
	public final void cleanStaleFiles() {
		BuildFileSet stateFile;

		if ((stateFile = repository.getOutput(stateFileName())) != null) {
			for (Iterator i = stateFile.iterator(); i.hasNext();) {
				String fileName = (String) i.next();
				BuildFile file;

				if (!writtenFiles.containsEntry(fileName)) {
					if ((file = repository.getResource(fileName)) == null) {
						Logger2.getInstance().log(
								"Deleting " + fileName + " (stale)");
						if (!repository.deleteResource(fileName)) {
							Logger2.getInstance().warn(
									"Could not delete stale file " + fileName);
						}
					}
				}
			}
		}
		repository.setOutput(stateFileName(), writtenFiles);
	}

	/**
	 * Key for the saved state: name and configuration name joined by a space and lowercased, e.g.
	 * name 'proj' with configuration 'Debug' gives 'proj debug'. configuration must be set first.
	 */
	final String stateFileName() {
		return (name + " " + configuration.getName()).toLowerCase();
	}

	/**
	 * Builds a generated directory that shares the configuration, configuration map, rules, tools
	 * and target type with original, but has its own empty target, job and file lists and uses the
	 * given workspace.
	 */
	public BuildDirectory(Workspace newRepository, BuildDirectory original,
			String targetDirectory) {
		this();

		configuration = original.configuration;

		repository = newRepository;
		if (targetDirectory != null) {
			// A target directory is appended to the original one, normalized and given a trailing
			// slash, e.g. 'proj/' plus 'gen' gives 'proj/gen/'; null keeps the original directory.
			targetDirectory = original.directory + targetDirectory;

			targetDirectory = FileUtil.normalize( targetDirectory );

			directory = targetDirectory + "/";
		} else {
			directory = original.directory;
		}
		// Marks the name as generated, e.g. 'proj/gen/, (Generated)'.
		name = directory + ", (Generated)";

		targetType = original.targetType;
		inversePath = FileUtil.getInversePath( directory );

		this.configurations = original.configurations;
		this.rules = original.rules;
		this.tools = original.tools;
	}

	public final int getTargetCount() {
		return targets.size();
	}

	public final Target getTarget(int nPosition) {
		return (Target) targets.get(nPosition);
	}

	public final XmlElement getRules() {
		return rules;
	}

	/**
	 * Adds, depth-first, every directory imported by any target and every nested build, then their
	 * own dependencies; the given set accumulates across the recursion.
	 */
	public final void collectDependencies(Set dependencies) {
		for (Iterator itTarget = targets.iterator(); itTarget.hasNext();) {
			Target target = (Target) itTarget.next();
			List importDirectories = target.getAllImports();

			for (Iterator itDir = importDirectories.iterator(); itDir
					.hasNext();) {
				BuildDirectory importedTarget = (BuildDirectory) itDir.next();

				collectDependency(dependencies, importedTarget);
			}
		}
		for (Iterator itDir = builds.iterator(); itDir.hasNext();)
			collectDependency(dependencies, (BuildDirectory) itDir.next());
	}

	private static void collectDependency(Set dependencies,
			BuildDirectory importedTarget) {
		// A directory already in the set is not visited again, which ends the recursion on cycles
		// and shared imports.
		if (!dependencies.contains(importedTarget)) {
			dependencies.add(importedTarget);

			// Recursive collect
			importedTarget.collectDependencies(dependencies);
		}
	}

	/**
	 * Adds nodes in a fixed order; rules and tools are added even when null, while empty targets,
	 * builds and job sets are left out.
	 */
	public void browse(BuildManager manager, Collection nodes) {
		nodes.add("Directory: " + directory);
		nodes.add("Inverse Path: " + inversePath);
		nodes.add(new NodeCollection("Valid Configurations", validConfigurations));
		if (configurations != null) {
			nodes.add(new NodeCollection("Configurations", configurations));
		}
		nodes.add(rules);
		nodes.add(tools);

		if (targets.size() > 0) {
			nodes.add(new NodeCollection("Target List", targets));
		}
		if (builds.size() > 0) {
			nodes.add(new NodeCollection("Build", builds));
		}
		if (explicitJobs != null) {
			nodes.add(new NodeCollection("Explicit Jobs", explicitJobs));
		}
		if (searchRules != null) {
			nodes.add(new NodeCollection("Search Rules", searchRules));
		}

		if (cleanCommands != null) {
			nodes.add(new NodeCollection("Clean Commands", cleanCommands));
		}

		if (jobSets != null && !jobSets.isEmpty()) {
			nodes.add(new NodeCollection("Job Sets", jobSets));
		}
	}

	public String toString() {
		return displayName();
	}

	/**
	 * Uses the file part of name and strips a trailing '.targets', e.g. 'app.targets' gives 'app';
	 * other extensions are kept.
	 */
	public final String displayName() {
		String dispName = FileUtil.getFileName(name);
		if (dispName.endsWith(".targets")) {
			dispName = dispName
					.substring(0, dispName.lastIndexOf("."));
		}
		return dispName;
	}

	public final ConfigurationMap getConfigurations() {
		return configurations;
	}

	public final XmlElement getTools() {
		return tools;
	}

	public final String getName() {
		return name;
	}

	public final Configuration getConfiguration() {
		return configuration;
	}

	public final BuildFileSet getWrittenFiles() {
		return writtenFiles;
	}

	public final Workspace getRepository() {
		return repository;
	}

	public final void addTarget(Target target) {
		targets.add(target);
	}

	public final String getDirectory() {
		return directory;
	}

	/**
	 * Runs each clean command in order in an execution workspace rooted at this directory, logging
	 * it first in verbose mode; with no clean element it does nothing.
	 */
	public final void clean() {
		if (cleanCommands != null) {
			com.alvilia.imogen.execution.Workspace cleanWorkspace = new com.alvilia.imogen.execution.Workspace(
					repository, directory);
			CommandLauncher launcher = new CommandLauncher(
					"Cleaning " + this);
			for (Iterator i = cleanCommands.iterator(); i.hasNext();) {
				Command command;

				if (Logger2.getInstance().isVerbose()) {
					Logger2.getInstance().log(
							(command = (Command) i.next()).toString());
				} else {
					command = (Command) i.next();
				}

				launcher.launch(cleanWorkspace, command, false, 3000,
						Logger2.getInstance().getVerboseOutput());
			}
		}
	}

	public final TargetTypes getTargetType() {
		return targetType;
	}

	public final List getTargets() {
		return targets;
	}

	public final void setRepository(Workspace repository) {
		this.repository = repository;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Keeps inversePath in step with the new directory.
	 */
	public final void setDirectory(String targetDirectory) {
		this.directory = targetDirectory;
		this.inversePath = FileUtil.getInversePath( targetDirectory );
	}

	public final void setConfiguration(Configuration activeConfiguration) {
		this.configuration = activeConfiguration;
	}

	public final void setConfigurations(ConfigurationMap allConfigurations) {
		this.configurations = allConfigurations;
	}

	/**
	 * Creates a runner for each exported target, in target order; other targets are skipped.
	 */
	public List getTargetOutputs() {
		List roots = new LinkedList();

		for (Iterator i = targets.iterator(); i.hasNext();) {
			Target target = (Target) i.next();

			if (target.isExport()) {
				roots.add(target.createRunner());
			}
		}
		return roots;
	}

	public final void addBuild(BuildDirectory d) {
		builds.add(d);
	}

	public final List getExplicitJobs() {
		return explicitJobs;
	}

	/**
	 * Files not recorded here are left out of the saved state and may be deleted as stale by
	 * cleanStaleFiles.
	 */
	public final void recordFile(String fileName) {
		writtenFiles.addEntry(fileName);
	}

	public final List getJobSet(String targetName) {

		return (List) jobSets.lookup(targetName);

	}

	/**
	 * An exact match is checked first; otherwise each entry containing '*' is tried as a
	 * WildcardFilter pattern against the name.
	 */
	private boolean isValidConfiguration(String configName) {
		if (validConfigurations.containsEntry(configName)) {
			return true;
		} else {
			for (int i = 0; i < validConfigurations.size(); i++) {
				String name = (String) validConfigurations.getEntry(i);

				if (name.contains("*")) {
					WildcardFilter filter = new WildcardFilter(name);

					if (filter.accept(null, configName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The order matters: the valid-configuration check runs before any configuration lookup, and
	 * jobSets must exist before parseElements runs.
	 */
	public void construct(DocumentParser parser, Object parent, XmlElement node)
			throws ElementException {
		Target parentTarget = (Target) parent;
		// read directory name for this build directory
		name = parser.getDir();

		repository = parser.getProject();
		// directory is derived from name, and inversePath from directory.
		directory = FileUtil.getDirectory( name );
		inversePath = FileUtil.getInversePath( directory );

		// Now parse the data

		rules = node.findUniqueChild("rules", null);
		tools = node.findUniqueChild("tools", null);

		// Defaults to '*'; commas and whitespace both separate entries, so 'debug, release' yields
		// 'debug' and 'release'.
		String valid = node.getAttribute( "valid-configurations", "*" );
		BuildFileSet valids = new BuildFileSet(String.class);
		StringTokenizer tokenizer = new StringTokenizer( valid.replace(',', ' ') );

		while (tokenizer.hasMoreTokens()) {
			valids.insert(tokenizer.nextToken());
		}
		validConfigurations = valids;
		// An invalid configuration stops construction, and the message lists the allowed entries.
		if ( !isValidConfiguration(parser.getConfigName()) ) {
			String text = "The configuration " + parser.getConfigName()
					+ " is not valid: valid-configurations are \""
					+ Formats.formatList(validConfigurations) + "\"";
			throw new ElementException(text, node);
		}

		// Do we have a parent target?
		if (parentTarget != null) {
			// A nested directory takes its target type from the parent target, which must have
			// one.
			targetType = parentTarget.getTargetType();

			if (targetType == null) {
				throw new BuildException("Target types should not be null");
			}
		} else {
			targetType = null;
		}

		// Without a parent target the configurations come from the registry,
		// otherwise from the root directory of the parent target
		BuildDirectory absoluteTarget;

		if (parentTarget == null) {
			// A top-level directory uses the registry's global configurations, and the active
			// configuration must exist in them by name.
			configurations = ParserRegistry.getInstance()
					.getGlobalConfigurations();
			if (configurations != null) {
				configuration = (Configuration) configurations.get(parser
						.getConfigName());
				if (configuration == null) {
					throw new ElementException("Configuration '"
							+ parser.getConfigName() + "' not found", node);
				}
			} else {
				throw new ElementException("No configurations defined");
			}
		} else {
			// A nested directory shares the configuration map of the parent target's root and
			// looks up the active configuration there.
			configurations = parentTarget.getRoot().configurations;

			String key = parser.getConfigName();
			if ((configuration = (Configuration) (absoluteTarget = parentTarget
					.getRoot()).configurations.get(key)) == null) {
				throw new TargetNotFoundException(key);
			}
		}
		// create the job sets before parsing, which fills them
		jobSets = new SortedArrayMap();

		// Parse all elements underneath

		buildJobs = new BuildFileSet(Job.class, parseElements(parser, node
				.getChildren()));

		// Get clean commands

		XmlElement cleanChild;

		// The clean element is first built as a CommandList, then copied through the parser so
		// that values are resolved and cd steps are tracked.
		if ((cleanChild = node.findChild("clean", null)) != null) {
			cleanCommands = new CommandList(
					parser,
					(CommandList) parser
							.createElement(CommandList.class, this, cleanChild));
		} else {
			cleanCommands = null;
		}
	}

	/**
	 * Orders directories by name, case-sensitively; o must be a BuildDirectory.
	 */
	public int compareTo(Object o) {
		BuildDirectory target = (BuildDirectory) o;

		return name.compareTo(target.name);
	}
}
