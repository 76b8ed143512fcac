/*
 * Represents one parsed targets file in a configuration. construct sets the name, directory and
 * workspace, keeps the rules and tools elements, resolves the configuration from the global map or
 * from the importing target's root project, then hands the children to parseElements. That method
 * builds targets, search rules, explicit jobs, job sets and nested projects, and returns the
 * outputs each contributes; the list becomes buildOutputs, which a parent project reading this one
 * through build adds to its own results. Generated file names gathered by addGeneratedFile are
 * checked against the previous run's set by deleteStaleFiles, which must come last since it clears
 * the set.
 */
package com.alvilia.imogen;

import com.alvilia.collect.PathUtils;
import com.alvilia.util.SortedArrayMap;
import com.alvilia.util.BuildFileSet;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.command.CommandLauncher;
import com.alvilia.imogen.builder.job2.ExplicitJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.xml.ParserRegistry;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.TargetNotFoundException;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.utils.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Project implements Constructible, Browsable, Comparable {
	/**
	 * Prefix for paths inside this project; construct and the generated-project constructor end it
	 * with a slash, so relative names are appended directly.
	 */
	private String directory;

	/**
	 * Derived from directory by relativePrefix and substituted for placeholders in build paths;
	 * setDirectory updates both together.
	 */
	private String inverseDirectory;

	private String fullName;

	private List searchRules;

	private XmlElement rules;

	private XmlElement tools;

	protected List targets;

	private Workspace cache;

	private TargetTypes targetTypes;

    private List builds = new ArrayList();

	private Configuration configuration;

	private ConfigurationMap configurations;

	/**
	 * Becomes null after deleteStaleFiles stores it in the workspace.
	 */
	private BuildFileSet generatedFiles; // <String>

	private List explicitJobs; // <ExplicitJob>

	private CommandList cleanCommands;

	/**
	 * What parseElements returned for the top-level children; parent projects copy it into their
	 * own results.
	 */
	private BuildFileSet buildOutputs; // <Job>

	private SortedArrayMap jobSets; // <String, List<Job>>

	public Project() {
		targets = new ArrayList();
		searchRules = new ArrayList();
		explicitJobs = new ArrayList();

		generatedFiles = new BuildFileSet(String.class);
		generatedFiles.setComparator(Platform.getComparator());
	}

	/**
	 * Children named parse, rules, tools, configurations and clean are skipped here, and construct
	 * reads rules, tools and clean itself; targets are stored but add no result, and any unknown
	 * name fails with the child's location.
	 */
	public final List parseElements(DocumentParser proc, List element) throws LocatedException {
		List results = new ArrayList();

		for (Iterator iter = element.iterator(); iter.hasNext();) {
			XmlElement child = (XmlElement) iter.next();
			String name = child.getName();

			if (name.equals("build")) {
				String buildDirectory = proc.evaluate(child.getText().trim());
				// The evaluated build path has its placeholders replaced by inverseDirectory and
				// is then prefixed with this directory and normalized.
				String targetName = PathUtils.normalizePath(directory + PathUtils.substitutePlaceholders(buildDirectory, inverseDirectory));
				try {
					// With no configuration attribute this falls back to proc.getConfigName(), the
					// same name construct uses for this project.
					String configurationName = proc.evaluate(child.getAttribute("configuration", proc.getConfigName()));
					// The nested project comes from the workspace, and its buildOutputs flow into
					// these results, so outputs propagate up through chains of build elements.
					Project buildProject = cache.parseProject(targetName, configurationName, null, false);
					builds.add(buildProject);
					results.addAll(buildProject.buildOutputs);
				} catch (BuildRuleException ex) {
					throw new LocatedException(ex, child);
				}
			} else if (name.equals("target")) {
				targets.add((Target) proc.createElement(Target.class, this, child));
			} else if (name.equals("searchrule")) {
				SearchRule rule = (SearchRule) proc.createElement(SearchRule.class, this, child);
				searchRules.add(rule);
				results.addAll(rule.getResults());
			} else if (name.equals("parse") || name.equals("rules") || name.equals("tools") || name.equals("configurations")) {
				// Ignore
			} else if (name.equals("job")) {
				ExplicitJob job = (ExplicitJob) proc.createElement(ExplicitJob.class, this, child);
				// Uniqueness is enforced only for jobs without outputs, by case-insensitive label
				// against every job already in explicitJobs, including those from earlier job
				// sets.
				if (job.getOutputList().isEmpty()) {
					for (Iterator jIter = explicitJobs.iterator(); jIter.hasNext();) {
						ExplicitJob other = (ExplicitJob) jIter.next();
						if (job.getLabel().equalsIgnoreCase(other.getLabel())) {
							throw new LocatedException("Post-process <job> name must be unique", child);
						}
					}
				}
            explicitJobs.add(job);
            results.add(job);
			} else if (name.equals("clean")) {
			} else if (name.equals("job-set")) {
				// A job set reuses this method, so its jobs also join explicitJobs, but they go to
				// jobSets under the set's name rather than into this call's results.
				List jobs = parseElements(proc, child.getChildren());
				jobSets.insertEntry(child.getRequiredAttribute("name"), jobs);
			} else {
				throw new LocatedException("Unrecognised element <" + name + ">", child);
			}
		}

		return results;
	}

	/**
	 * Uses the set saved by the last run under stateKey. A name is deleted only when it was not
	 * generated this time and the workspace holds no resource for it; a failed delete just warns.
	 * The current set is then saved for the next run.
	 */
	public final void deleteStaleFiles() {
		BuildFileSet previous = cache.getOutput(stateKey());
		if (previous != null) {
			for (Iterator iter = previous.iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				if (generatedFiles.containsElement(name) == false) {
					BuildFile resource = cache.getResource(name);
					if (resource == null) {
						Logger2.getInstance().print("Deleting " + name + " (stale)");
						boolean success = cache.deleteResource(name);
						if (!success)
							Logger2.getInstance().warn("Could not delete stale file " + name);
					}
				}
			}
		}
		cache.setOutput(stateKey(), generatedFiles);
		generatedFiles = null;
	}

	/**
	 * Lowercased so the key ignores case: a project named proj/app.targets in configuration Debug
	 * is stored under proj/app.targets debug.
	 */
	private String stateKey() {
		return (fullName + " " + configuration.getName()).toLowerCase();
	}

	/**
	 * Builds a generated project that shares posConfig's configuration, target types,
	 * configuration map, rules and tools. With a baseDir the directory is posConfig's directory
	 * plus baseDir, normalized and ending in a slash; otherwise it is reused as is.
	 */
	public Project(Workspace cache, Project posConfig, String baseDir) {
		this();
		configuration = posConfig.configuration;
		this.cache = cache;
		if (baseDir != null) {
			directory = PathUtils.normalizePath(posConfig.directory + baseDir) + "/";
		} else
			directory = posConfig.directory;
		fullName = directory + ", (Generated)";
		targetTypes = posConfig.targetTypes;
		inverseDirectory = PathUtils.relativePrefix(directory);
		configurations = posConfig.configurations;
		rules = posConfig.rules;
		tools = posConfig.tools;
	}

	public final int getTargetCount() {
		return targets.size();
	}

	public final Target getTarget(int index) {
		return (Target) targets.get(index);
	}

	public final XmlElement getRules() {
		return rules;
	}

	/**
	 * Walks the imports of every target and every build project, recursing through addProjectTree.
	 */
	public final void collectProjects(Set output) {
		for (Iterator iter = targets.iterator(); iter.hasNext();) {
			Target t = (Target) iter.next();
			for (Iterator ii = t.getAllImports().iterator(); ii.hasNext();) {
				Project project = (Project) ii.next();
				addProjectTree(output, project);
			}
		}

		for (Iterator iter = builds.iterator(); iter.hasNext();) {
			Project project = (Project) iter.next();
			addProjectTree(output, project);
		}
	}

	/**
	 * The set doubles as the visited mark: a project already present is not expanded again, which
	 * ends cycles and repeated imports.
	 */
	private static void addProjectTree(Set output, Project project) {
		if (output.contains(project)) // Already got a cycle..
			return;
		output.add(project);
		project.collectProjects(output);
	}

	public void browse(BuildManager browser, Collection output) {
		output.add("Directory: " + directory);
		output.add("Inverse Path: " + inverseDirectory);
		if (configurations != null)
			output.add(new NamedCollection("Configurations", configurations));
		output.add(rules);
		output.add(tools);
		if (targets.size() > 0)
			output.add(new NamedCollection("Target List", targets));
        if (builds.size() > 0)
            output.add(new NamedCollection("Build", builds));
		if (explicitJobs != null)
			output.add(new NamedCollection("Explicit Jobs", explicitJobs));
		if (searchRules != null)
			output.add(new NamedCollection("Search Rules", searchRules));
		if (cleanCommands != null)
			output.add(new NamedCollection("Clean Commands", cleanCommands));
	}

	public String toString() {
		return getDisplayName();
	}

	public final String getDisplayName() {
		// A base name of app.targets gives app; other extensions are kept.
		String name = PathUtils.baseName(fullName);
		if (name.endsWith(".targets")) {
			name = name.substring(0, name.lastIndexOf("."));
		}
		return name;
	}

	public final ConfigurationMap getConfigurations() {
		return configurations;
	}

	public final XmlElement getTools() {
		return tools;
	}

	public final String getFullName() {
		return fullName;
	}

	public final com.alvilia.imogen.Configuration getConfiguration() {
		return configuration;
	}

	public final BuildFileSet getGeneratedFiles() {
		return generatedFiles;
	}

	public final com.alvilia.imogen.Workspace getCache() {
		return cache;
	}

	public final void addTarget(Target t) {
		targets.add(t);
	}

	public final String getDirectory() {
		return directory;
	}

	public final void cleanOutputs() {
		// Each clean command runs in an exec workspace rooted at this directory, launched as
		// non-optional with its output going to the verbose sink.
		if (cleanCommands != null) {
			com.alvilia.imogen.exec.Workspace context = new com.alvilia.imogen.exec.Workspace(cache, directory);
			CommandLauncher runner = new CommandLauncher("Cleaning " + this);
			for (Iterator iter = cleanCommands.iterator(); iter.hasNext();) {
				Command tool = (Command) iter.next();
				if (Logger2.getInstance().isVerbose()) {
					Logger2.getInstance().print(tool.toString());
				}
				boolean optional = false;
				runner.launch(context, tool, optional, 3000l, Logger2.getInstance().getVerboseSink());
			}
		}
	}

	public final TargetTypes getTargetTypes() {
		return targetTypes;
	}

	public final List getTargets() {
		return targets;
	}

	public final void setTargets(List targets) {
		this.targets = targets;
	}

	public final void setCache(com.alvilia.imogen.Workspace cache) {
		this.cache = cache;
	}

	public final void setName(String name) {
		fullName = name;
	}

	public final void setDirectory(String directory) {
		this.directory = directory;
		this.inverseDirectory = PathUtils.relativePrefix(directory);
	}

	public final void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public final void setConfigurations(ConfigurationMap configurations) {
		this.configurations = configurations;
	}

	/**
	 * Only targets marked for export are included, each replaced by the file resource createRunner returns.
	 */
	public List getTargetOutputs() {
		List results = new LinkedList();
		for (Iterator iter = targets.iterator(); iter.hasNext();) {
			Target target = (Target) iter.next();
			if (target.isExport()) {
				BuildFile exported = target.createRunner();
				results.add(exported);
			}
		}
		return results;
	}

    public final void addBuild(Project project) {
        builds.add(project);
    }
	
	public final List getExplicitJobs() {
		return explicitJobs;
	}

	public final void addGeneratedFile(String file) {
		generatedFiles.addUnique(file);
	}

	public final List getJobSet(String name) {
		// jobSets is created in construct, so this lookup needs construct to have run.
		return (List)jobSets.lookup(name);
	}

	/**
	 * Name and directory come from the processor's relative path, and the configuration name from
	 * proc.getConfigName(). With no target the global configurations are used. Otherwise they are
	 * inherited from the target's project.
	 */
	public void construct(DocumentParser proc, Object arg, XmlElement element) throws LocatedException {
		Target target = (Target) arg;
		fullName = proc.getDir();
		cache = proc.getProject();
		directory = PathUtils.directoryWithSlash(fullName);
		inverseDirectory = PathUtils.relativePrefix(directory);
		rules = element.findChild("rules", (XmlElement) null);
		tools = element.findChild("tools", (XmlElement) null);
		if (target != null) {
			targetTypes = target.getTargetTypes();
			// A project reached through a target takes the target's types, which must not be null.
			if (targetTypes == null) {
				throw new BuildException("Target types should not be null");
			}
		} else {
			targetTypes = null;
		}

		if (target == null) {
			configurations = ParserRegistry.getInstance().getGlobalConfigurations();
			configuration = (Configuration) configurations.get(proc.getConfigName());
			if (configuration == null) {
				throw new LocatedException("Configuration '" + proc.getConfigName() + "' not found", element);
			}
		} else {
			// An imported project looks up the same configuration name in the root project's map;
			// a missing name raises TargetNotFoundException rather than LocatedException.
			configurations = target.getRoot().configurations;
			configuration = (Configuration) target.getRoot().configurations.get(proc.getConfigName());
			if (configuration == null) {
				throw new TargetNotFoundException(proc.getConfigName());
			}
		}

		// Must exist before parseElements, which inserts job-set children into it.
		jobSets = new SortedArrayMap();
		buildOutputs = new BuildFileSet(Job.class, parseElements(proc, element.getChildren()));
		// clean is read here, which is why parseElements passes over it.
		XmlElement clean = element.findChild("clean", (XmlElement) null);
		if (clean != null) {
			cleanCommands = new CommandList(proc, (CommandList) proc.createElement(CommandList.class, this, clean));
		} else
			cleanCommands = null;
	}

	/**
	 * Orders by full name, case-sensitive.
	 */
	public int compareTo(Object obj) {
		return fullName.compareTo(((Project) obj).fullName);
	}
}
