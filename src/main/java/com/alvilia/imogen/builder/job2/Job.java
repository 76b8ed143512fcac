package com.alvilia.imogen.builder.job2;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.JobReferenceSet;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.TriState;
import com.alvilia.imogen.CommandList;
import com.alvilia.imogen.Step;
import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.Environment;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.Locatable;
import com.alvilia.imogen.Command;
import com.alvilia.imogen.CommandGroup;
import com.alvilia.imogen.WorkerDatabase;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.ToolFile;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.remote.LocalWorker;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.ImogenConnection;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.RemoteCache;
import com.alvilia.imogen.builder.socket.CompressionMode;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.builder.command.CommandLauncher;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.SendPolicy;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;
import com.alvilia.util.Formats;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.scanners.IDependencyGenerator;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A build step that runs a tool's commands in a working directory to turn its inputs into its
 * outputs. It works out which files and jobs it depends on, derives a version from them, and uses
 * timestamps and stored versions to decide whether it needs to run.
 */
public class Job extends BuildJob implements Locatable {

	/** A list of 'ConfigEntry' objects for each input file */
	protected List inputs;

	/** A list of 'ConfigEntry' objects for each output file */
	protected List outputs;

	/** True for root jobs. */
	protected boolean root;

	/**
	 * Only set for root jobs, these are the jobs imported by the target.
	 */
	private List includedOutputs;

	/** A list of files indicating record of previous build runs */
	private BuildFileSet timestampFiles;

	/** A list of files that were generated at runtime. */
	private BuildFileSet emittedFiles;

	/**
	 * Replaced by resolveDependencies; for root jobs the target's requirements are added
	 * afterwards.
	 */
	protected Set toolDependencies;

	/**
	 * Files named by this job's commands or found in their arguments; never contains this job's
	 * own outputs.
	 */
	private Set commandDependencies;

	/**
	 * Null unless the tool has a dependency generator; null entries are rejected when it is
	 * filled.
	 */
	private Set generatedDependencies;

	/**
	 * Built lazily by getAllDependencies under the BuildJob.class lock and cleared by resetState.
	 */
	private BuildFileSet dependencySet;

	protected BuildContext buildContext;

	/**
	 * The working directory for any command spawned by this job.
	 */
	protected String workingDir;

	/** Target source of this job. */
	private Target target;

	/** Build step source of this job. */
	private Step step;

	/** Tool source of this job. */
	protected Tool tool;

	public CommandList commands;

	/**
	 * Null until getVersion has run once; afterwards the same value is returned.
	 */
	private Long cachedVersion;

	private boolean cache;

	/**
	 * The worker database files locked for the current build info, or null if
	 * none have been locked.
	 */
	private List scannerDependencies;

	/**
	 * Jobs this job explicitly depends on.
	 */
	protected BuildFileSet explicitDependencies;

	public Job() {
	}

	/**
	 * Create a new job for this target.
	 *
	 * @param doc
	 *            The document containing the BuildRules
	 * @param ws
	 *            The workspace used to create new files as part of this job.
	 * @param target
	 *            The target containing the step that creates this job.
	 * @param inputs
	 *            A list of ConfigEntry objects describing the inputs for this job
	 * @param outputs
	 *            A list of ConfigEntry objects describing the outputs for this
	 *            job
	 * @param step
	 *            The step that contains the tool and commands that make up this
	 *            job
	 * @param tool
	 *            The tool used by this step
	 * @param root
	 *            If this is true then this job is a root job.
	 * @throws LocatedException
	 *             If there is a fault in the build xml or the build process
	 * @throws BuildRuleException
	 *             If there is a problem enforcing build rules
	 */
	public Job(DocumentParser doc, Workspace ws, Target target, List inputs,
			List outputs, Step step, Tool tool, boolean root)
			throws LocatedException, BuildRuleException {
		setTool(tool);
		this.root = root;
		this.target = target;
		this.buildContext = target;
		this.step = step;
		this.workingDir = target.getParent().getDirectory();
		this.enabled = target.isTest();
		this.inputs = inputs;
		this.outputs = outputs;

		if (step != null) {
			this.name = doc.resolveValue("job", step.name);
		}

		for (Iterator iter = outputs.iterator(); iter.hasNext();) {
			ConfigEntry spec = (ConfigEntry) iter.next();
			spec.getSetting().assignJob(this);

			target.getParent().addGeneratedFile(spec.getTitle());
		}

		if (tool.getDependencyGenerator() != null) {
			// Left null while the generator runs, so any call from the generator back into this
			// job sees no generated dependencies.
			if (generatedDependencies != null) {
				generatedDependencies.clear();
			}
			generatedDependencies = null;
			Logger2.getInstance().log(
					"Using custom dependency generator for " + this.tool);
			Set dependencies;
			try {
				// The generator receives this job half built: inputs, outputs and tool are set,
				// but commands is still null here.
				dependencies = this.tool.getDependencyGenerator()
						.getDependencies(doc, this);
			} catch (Throwable e) {
				throw new LocatedException(e + "\n... whilst invoking "
						+ this.tool.getDependencyGenerator() + " for " + this.tool);
			}
			// A null entry would later fail in collectDependencies, so it is rejected here with
			// the generator's name.
			for (Iterator iter = dependencies.iterator(); iter.hasNext();) {
				if (iter.next() == null) {
					throw new BuildRuleException(this.tool.getDependencyGenerator()
							+ " generated null dependency for " + this.inputs);
				}
			}
			generatedDependencies = dependencies;
		}

		// Commands must exist before resolveDependencies, which walks them to find command
		// dependencies.
		commands = new CommandList(doc, tool.getCommands());

		// collect the tool and command dependencies.
		resolveDependencies(doc, ws);

		// root jobs also depend on the target's requirements and imported jobs
		if (root) {
			// This must follow resolveDependencies, which replaces the toolDependencies set.
			toolDependencies.addAll(target.getRequires());
			includedOutputs = target.getImportedJobs();
		}

		this.timestampFiles = ws.getJobRecord(this);

		// Registered only after every field is set, so the workspace never sees a partly built
		// job.
		ws.addJob(this);
		Logger2.getInstance().logVerbose(
				"Job created for " + outputs);
	}

	/**
	 * Create a tool-only job. This job has no target or step settings.
	 *
	 * @param inputs
	 *            a list of input files required for this job.
	 * @param outputs
	 *            the outputs of this job.
	 * @param tool
	 *            the tool that this instance is based on.
	 */
	public Job(List inputs, List outputs, Tool tool) {
		setTool(tool);
		root = true;
		workingDir = "";
		enabled = false;
		config = tool.getDistribute();
		this.inputs = inputs;
		this.outputs = outputs;
		commands = tool.getCommands();

		for (Iterator iter = outputs.iterator(); iter.hasNext();) {
			ConfigEntry spec = (ConfigEntry) iter.next();
			try {
				// This constructor declares no checked exceptions, so the rule failure is rethrown
				// unchecked.
				spec.getSetting().assignJob(this);
			} catch (BuildRuleException ex) {
				throw new BuildException(ex);
			}
		}
	}

	/**
	 * Run the job on listening 'worker'
	 * @param worker the worker to execute on
	 * @param manager the build manager
	 * @return the result of running the commands
	 * @throws BuildException on IO etc error
	 */
	@Override
	public final CommandResult createResult(LocalWorker worker, BuildManager manager) {
		// Run the commands that make up this job on the worker
		CommandResult result;
		String environment;
		try {
			// delete the outputs
			for (Iterator iter = outputs.iterator(); iter.hasNext();) {
				ConfigEntry spec = (ConfigEntry) iter.next();
				// Outputs are deleted before the run so a failed command cannot leave an old
				// output that looks current.
				FileUtil.delete(FileUtil.toNativeSeparators(spec.getSetting().getFullPath()));
			}
			// Delete the worker database files.
			if (tool != null) {
				for (Iterator iter = tool.getDatabases().iterator(); iter.hasNext();) {
					WorkerDatabase db = (WorkerDatabase) iter.next();
					FileUtil.delete(FileUtil.toNativeSeparators(db.workerFor(worker).getFullPath()));
				}
			}
		} catch (IOException ex) {
			Logger2.getInstance().warn("Error: " + ex.toString());
			// Nothing has run yet; 2002 marks a failure to clear old outputs or databases.
			return new CommandResult(2002);
		}
		if ((environment = commands.getTool()) == null) {
			throw new NullPointerException(this + " has null environment");
		}
		// The worker id and pool size go in front of the command list's environment text.
		environment = "IMOGEN_WORKER_ID=" + worker.getIndex()
			+ "\nIMOGEN_NUM_WORKERS=" + worker.getPool().getWorkerCount() + "\n" + environment;
		if(tool != null)
			environment = tool.describeDatabases(environment, workingDir, worker);

		boolean msErrors = manager.getOptions().isMsErrors();
		long timestamp = getTimestamp();
		result = worker.newResult();
		LineWriter writer = new JobLogWriter(this, worker, result);
		try {
			//wrap worker workspace
			com.alvilia.imogen.exec.Workspace wrapperWorkspace = new com.alvilia.imogen.exec.Workspace(manager.getContext(), workingDir, environment);
			for (int i = 0; i < commands.size(); i++) {
				Command command = (Command) commands.get(i);
				Logger2.getInstance().logVerbose("Launching " + command);
				int returnCode = worker.getHarness().launch(wrapperWorkspace, command, msErrors, timestamp, writer, manager.getOptions().getProcessPriority());
				// Only the first failing command that does not ignore errors stops the run; later
				// commands are skipped.
				if (returnCode != 0 && !command.isIgnoreFail()) {
					if (returnCode != 1001) {
						// do not display cancel exit codes in verbose mode.
						Logger2.getInstance().logVerbose("Got return code " + returnCode);
					}
					result.setReturnCode(returnCode);
					break;
				}
			}
			if (tool != null) {
				List emits = tool.getEmits();
				if (!emits.isEmpty()) {
					try {
						emittedFiles = ToolFile.collectFiles(manager.getContext(), workingDir, emits);
					} catch (Exception e) {
						try {
							writer.writeLine(e.getMessage());
						} catch (Exception e2) {
						}
						// 4001 marks commands that ran but whose emitted files could not be
						// collected.
						result.setReturnCode(4001);
					}
				}
			}
		} catch (LocatedException ex) {
			try {
				writer.writeLine(ex.getMessage());
			} catch (Exception e) {
			}
			// 3001 marks a fault in the build description met while launching.
			result.setReturnCode(3001);
		}
		// invalidate ourself and all the jobs that depend on us, then
		// re-evaluate the build status
		synchronized (this) {
			// Under this job's lock the outputs and dependees are reset, and the status is then
			// worked out again, so dependees see the fresh state.
			invalidateOutputs();
			try {
				isUpToDate(manager);
			} catch (Exception e) {
				// @SneakyThrows lets the checked BuildRuleException reach here; it is wrapped so
				// callers get an unchecked BuildException.
				if (e instanceof BuildRuleException) {
					throw new BuildException((BuildRuleException) e);
				}
				throw e;
			}
		}
		return result;
	}

	@Override
	public final void onFinish(Workspace ws) {
		if (tool != null) {
			List emits = tool.getEmits();
			if (!emits.isEmpty()) {
				try {
					for (Iterator iter = ToolFile.collectFiles(ws, workingDir, emits).iterator(); iter.hasNext();) {
						String emit = (String) iter.next();
						if (ws.deleteResource(emit)) {
							Logger2.getInstance().logVerbose("Deleted " + emit);
						}
					}
				} catch (Exception e) {
					throw new BuildException(e);
				}
			}
		}
		// Without a job record checkTimestamps returns false until loadJobRecord runs again.
		this.timestampFiles = null;
	}

	@Override
	@SneakyThrows
	public final boolean isUpToDate(BuildManager manager) {
		if (building) {
			return true;
		}
		synchronized (this) {
			if (buildStatus == TriState.UNKNOWN) {
				try {
					boolean needsBuild = false;

					// Check for dependencies first
					for (Iterator iter = getDependents().iterator(); iter.hasNext();) {
						BuildJob dep = (BuildJob) iter.next();
						if (dep == this) {
							throw new BuildRuleException("Self referenced job: " + this);
						} else if (dep.isUpToDate(manager)) {
							setReason("Dependent job '" + dep + "' needs building.");
							buildStatus = TriState.TRUE;
							needsBuild = true;
							break;
						}
					}

					// The checks run in this order and stop at the first that asks for a build, so
					// only that check's reason is kept.
					if (needsBuild
							|| checkInputTimestamps(manager)
							|| checkVersions(manager)
							|| checkTimestamps(manager)) {
						return true;
					}
					// Reached only when no check asked for a build.
					markNotRequired();
					return false;

				} finally {
					// Runs on both return paths, so verbose mode logs every evaluation done while
					// the status was unknown.
					if (manager.getOptions().isVerboseReasons()) {
						if (buildStatus == TriState.TRUE) {
							Logger2.getInstance().log(
									name + ": " + reason);
						} else {
							Logger2.getInstance().log(name + ": Up-to-date");
						}
					}
				}
			}
			return buildStatus == TriState.TRUE;
		}
	}

	private boolean checkTimestamps(BuildManager manager) {
		Workspace ws = manager.getContext();

		// With no job record there is nothing to compare, so this check never forces a build.
		if (timestampFiles == null || timestampFiles.isEmpty()
				|| manager.getOptions().isIgnoreTimeStamps()) {
			return false;
		}

		File oldFile;
		long oldStamp;
		if ((oldFile = new File(ws.getDirPath(), (String) timestampFiles.get(0))).exists()) {
			oldStamp = oldFile.lastModified();
		} else {
			setReason((String) timestampFiles.get(0) + " does not exist");
			buildStatus = TriState.TRUE;
			return true;
		}

		// Finds the oldest record file. For example, record stamps of 50, 30 and 40 give a
		// baseline of 30, and any existing dependency stamped after 30 forces a build.
		for (int i = 1; i < timestampFiles.size(); i++) {
			File newFile;
			long newStamp;
			if ((newFile = new File(ws.getDirPath(), (String) timestampFiles.get(i))).exists()) {
				newStamp = newFile.lastModified();
			} else {
				setReason(newFile + " does not exist");
				buildStatus = TriState.TRUE;
				return true;
			}
			if (newStamp < oldStamp) {
				oldStamp = newStamp;
				oldFile = newFile;
			}
		}

		for (Iterator i = getAllDependencies().iterator(); i.hasNext();) {
			BuildFile file = (BuildFile) i.next();
			// Missing dependencies are ignored here; they fail later in getVersion.
			if (file.exists() && file.getTimestamp() > oldStamp) {
				recordNewerReason(oldFile.getName(), oldFile.lastModified(), file);
				return true;
			}
		}

		return false;
	}

	private boolean checkVersions(BuildManager manager) {
		if (isSkipped() || manager.getOptions().isIgnoreVersions()) {
			return false;
		}
		long newVersion = getVersion().longValue();
		Workspace ws = manager.getContext();
		// Each output's previous version is looked up by its own key; a job without outputs uses
		// the hash of its commands and working directory, which is the same key onPrepare writes.
		if (outputs.size() > 0) {
			for (Iterator iter = outputs.iterator(); iter.hasNext();) {
				ConfigEntry entry = (ConfigEntry) iter.next();
				Long oldVersion;
				oldVersion = ws.getVersion(entry.getTimeout());
				// No stored version, for example on the first build, counts as changed.
				if (oldVersion == null) {
					setReason("Version of " + entry.getTitle()
							+ " is unknown");
					buildStatus = TriState.TRUE;
					return true;
				}
				if (!oldVersion.equals(newVersion)) {
					setReason("Version of " + entry.getTitle()
							+ " has changed");
					buildStatus = TriState.TRUE;
					return true;
				}
			}
			return false;
		} else {
			Long oldVersion;
			if ((oldVersion = ws.getVersion(Long.valueOf(computeHash()))) == null) {
				setReason("Version of " + name + " is unknown");
				buildStatus = TriState.TRUE;
				return true;
			}
			if (!oldVersion.equals(newVersion)) {
				setReason("Version of " + name + " has changed");
				buildStatus = TriState.TRUE;
				return true;
			}
			return false;
		}
	}

	/**
	 * Check that all the outputs of this job exist and see if any of the
	 * dependencies of this job is newer than the oldest output.
	 *
	 * @return true if an output is missing or a dependency is newer
	 */
	private boolean checkInputTimestamps(BuildManager manager) {
		// A job without outputs can't be judged by output timestamps, so the version check decides
		// for it.
		if (outputs.size() == 0 || manager.getOptions().isIgnoreTimeStamps()) {
			return false;
		}
		BuildFile file;
		long oldStamp;
		long newStamp;
		// The oldest output is the baseline. For example, outputs stamped 100 and 80 make 80 the
		// baseline, so an input stamped 90 forces a build.
		if (getOutput(0).isDefault()) {
			oldStamp = getOutput(0).getCount();
			file = getOutput(0).getSetting();
		} else {
			setReason(getOutput(0).getHelp() + " does not exist");
			buildStatus = TriState.TRUE;
			return true;
		}

		for (int i = 1; i < outputs.size(); i++) {
			BuildFile output = getOutput(i).getSetting();
			if (output.exists()) {
				if ((newStamp = output.getTimestamp()) < oldStamp) {
					oldStamp = newStamp;
					file = output;
				}
			} else {
				setReason(output + " does not exist");
				buildStatus = TriState.TRUE;
				return true;
			}
		}
		for (Iterator i = getAllDependencies().iterator(); i.hasNext();) {
			BuildFile dep = (BuildFile) i.next();
			if (dep.exists() && dep.isNewerThan(file)) {
				markNewerThan(file, dep);
				return true;
			}
		}
		return false;
	}

	/**
	 * Get a collection of all files required by this job: the inputs, the
	 * command, tool, generated and included dependencies and, recursively,
	 * the references of those files that are not built by a job.
	 *
	 * @return A collection of BuildFile objects
	 * @see ConfigEntry#getSetting()
	 */
	public final BuildFileSet getAllDependencies() {
		// All jobs share this class lock. The set is built once, and resetState clears it.
		synchronized (BuildJob.class) {
			if (dependencySet == null) {

				Set allDeps = new HashSet();

				// Inputs, command, tool, generated and included dependencies all go into one set,
				// so a file named twice counts once.
				for (Iterator iter = inputs.iterator(); iter.hasNext();) {
					ConfigEntry ce = (ConfigEntry) iter.next();
					collectDependencies(allDeps, ce.getSetting(), 0);
				}
				for (Iterator iter = commandDependencies.iterator(); iter.hasNext();) {
					BuildFile file = (BuildFile) iter.next();
					collectDependencies(allDeps, file, 0);
				}
				if (tool != null) {
					for (Iterator iter = toolDependencies.iterator(); iter.hasNext();) {
						BuildFile file = (BuildFile) iter.next();
						collectDependencies(allDeps, file, 0);
					}

				}
				if (generatedDependencies != null) {
					for (Iterator iter = generatedDependencies.iterator(); iter
							.hasNext();) {
						BuildFile file = (BuildFile) iter.next();
						collectDependencies(allDeps, file, 0);
					}
				}
				if (includedOutputs != null) {
					for (Iterator iter = includedOutputs.iterator(); iter.hasNext();) {
						BuildFile file = (BuildFile) iter.next();
						collectDependencies(allDeps, file, 0);
					}
				}

				// Later changes to the source sets are not seen until resetState clears this
				// cache.
				dependencySet = new BuildFileSet(BuildFile.class, allDeps);
			}
		}
		return dependencySet;
	}

	/**
	 * Implementation of getAllDependencies(), this method adds the given file
	 * to allDeps and recurses into the references of files which have no job.
	 *
	 * @param allDeps
	 *            The set of BuildFiles into which this method adds the current
	 *            dependencies and all their references.
	 * @param buildFile
	 *            The file which is having its references listed to
	 *            allDependencies
	 * @param depth the recursion depth
	 */
	private void collectDependencies(Set allDeps, BuildFile buildFile, int depth) {
		if (buildFile == null) {
			throw new NullPointerException();
		}
		// The file is added before recursing, so a reference cycle ends when it meets a file that
		// is already in the set.
		if (allDeps.add(buildFile)) {
			// Only new files count toward the limit. A chain of 100 unbuilt files is accepted; the
			// 101st level throws.
			if (depth == 100) {
				throw new BuildException("Maximum reference depth reach");
			}
			// Only recurse into the references of files that are not built
			// by a job.
			if (buildFile.getJob() == null) {
				JobReferenceSet refs = buildFile.resolveReferences(buildContext);
				for (Iterator iter = refs.iterator(); iter.hasNext();) {
					collectDependencies(allDeps, (BuildFile) iter.next(), depth + 1);
				}
			}
		}
	}

	/**
	 * Tests if the job needs building with the given build info.
	 * @param manager the build manager
	 * @param info the build info to check
	 * @return false if the superclass says no or a worker database is already built
	 */
	@Override
	public final boolean needsBuild(BuildManager manager, BuildInfo info) {
		// The superclass can refuse first. A worker database for this build info that is already
		// built also means no build is needed.
		if (!super.needsBuild(manager, info)) {
			return false;
		}
		if (info != null && tool != null) {
			for (Iterator iter = tool.getDatabases().iterator(); iter.hasNext();) {
				WorkerDatabase db = (WorkerDatabase) iter.next();
				if (db.workerFor(info).isLocked()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Lock the worker database files of the tool for the given build info, or
	 * release the previously locked files when info is null.
	 * @param info The info created during the build process
	 */
	@Override
	public final void onTargetPrepared(BuildInfo info) {
		// Called with info to lock the tool's worker databases and with null to release them
		// again. Nothing is released if none were ever locked.
		if (tool != null) {
			if (info != null) {
				List dbs = tool.getDatabases();
				if (dbs.isEmpty()) {
					// An empty list still differs from null, so a later release call just iterates
					// nothing.
					scannerDependencies = Collections.emptyList();
					return;
				}
				scannerDependencies = new ArrayList(dbs.size());
				for (Iterator i = dbs.iterator(); i.hasNext();) {
					BuildFile workerFile = ((WorkerDatabase) i.next()).workerFor(info);
					scannerDependencies.add(workerFile);
					workerFile.setLock(info);
				}
			} else if (scannerDependencies != null) {
				for (Iterator i = scannerDependencies.iterator(); i.hasNext();) {
					BuildFile f = (BuildFile) i.next();
					f.setLock((BuildInfo) null);
				}
			}
		}
	}

	/**
	 * Get the filenames from any rules used when building.
	 *
	 * @return A collection of BuildFiles
	 * @see getAllDependencies()
	 */
	public final Set getToolDependencies() {
		return toolDependencies;
	}

	/**
	 * Get the references to files mentioned in the shell commands.
	 *
	 * @return A collection containing references to files
	 */
	public final Set getCommandDependencies() {
		return commandDependencies;
	}

	/**
	 * Get all dependencies that were identified by a dependency generator.
	 *
	 * @return a collection of BuildFiles
	 * @see getAllDependencies()
	 */
	public final Set getGeneratedDependencies() {
		return generatedDependencies;
	}

	/**
	 * Get the dependency generator used by this job, this is null if there is no
	 * tool or the tool doesn't use dependency generators.
	 *
	 * @return the dependency generator used by this
	 */
	public final IDependencyGenerator getDependencyGenerator() {
		if (tool == null) {
			return null;
		}
		return tool.getDependencyGenerator();
	}

	/**
	 * Set the tool that this job uses, we do some initialisation of the job
	 * depending on the settings of the tool.
	 *
	 * @param tool
	 *            the tool to use for this job.
	 */
	protected final void setTool(Tool tool) {
		// Copies the tool's scheduling settings onto this job; a null tool throws here, so both
		// constructors need one.
		this.tool = tool;
		this.config = tool.getDistribute();
		this.outputMode = tool.getSetup();
		this.timestamp = tool.getTimeout();
		this.priority = tool.getRetries();
		this.cache = tool.isCache();
		this.threadMode = tool.getThreading();
	}

	/**
	 * Resolve the dependencies of the tool and of any additional files
	 * referred to in this job's commands.
	 *
	 * @param doc
	 *            The doc containing the documented rules
	 * @param ws
	 *            The workspace that we check for files mentioned in the
	 *            commands of this job
	 * @throws LocatedException
	 *             if the build descriptor is corrupt or missing
	 * @throws BuildRuleException
	 */
	public final void resolveDependencies(DocumentParser doc, Workspace ws)
			throws LocatedException, BuildRuleException {

		if (tool != null) {
			toolDependencies = ToolFile.findRequiredFiles(doc,
					getTarget(), tool.getRequires(), tool);

		} else {
			toolDependencies = new HashSet();
		}

		commandDependencies = new HashSet();

		// Tracks built-in cd commands so that later commands are resolved against the changed
		// directory.
		String currentDir = this.workingDir;

		for (int i = 0; i < commands.size(); i++) {
			Command command = (Command) commands.get(i);

			if (!CommandLauncher.isBuiltin(command.getCommand())) {
				// If the command is not a "builtin" shell command and lies
				// within the workspace then we add the file it refers to as
				// a dependency.

				if (command.isContainedIn(currentDir)) {
					// A command inside the workspace is already a dependency, so asking to send it
					// is a rule error.
					if (command.isForceSend()) {
						throw new BuildRuleException(command.getCommand()
								+ " called with send=true, not required for"
								+ " files within workspace");
					}
					BuildFile file;
					if ((file = ws.findResource(FileUtil.normalize(currentDir
							+ command.getCommand()))) != null) {
						// A file that is neither enabled nor present is not tracked as a
						// dependency.
						if (file.isEnabled() || file.exists()) {
							commandDependencies.add(file);
						}
					}
				}
			} else {
				// Alter currentDir for builtin cd command.

				if (command.getCommand().equals("cd")) {
					currentDir = FileUtil.normalize(currentDir + command.getArguments());
				}
			}

			// Search the arguments of the command for filenames, any that we
			// find will be added to the list of dependencies for this job.

			List filenames = null;
			try {
				filenames = command.getArgumentsScanner().getDependencies(ws,
						workingDir, command.getCommand(), command.getArguments());
			} catch (Exception e) {
				throw new BuildRuleException("Exception scanning arguments to "
						+ command.getCommand() + " using "
						+ command.getArgumentsScanner().getClass().toString()
						+ ": " + e, e);
			}

			if (filenames != null) {
				for (Iterator iter = filenames.iterator(); iter.hasNext();) {
					String depLine = (String) iter.next();
					// Every scanned name becomes a workspace resource even when no such file
					// exists yet.
					BuildFile file = ws.addResource("/", depLine);
					// Our own outputs are not dependencies of this job.
				if (!hasOutput(file)) {
						commandDependencies.add(file);
					}

				}
			}
		}
	}

	@Override
	public final Environment getToolEnvironment() {
		if (tool != null) {
			return tool.getRule();
		} else {
			return Environment.LOCAL;
		}
	}

	public BuildContext getTarget() {
		return target;
	}

	/**
	 * Compute the version as a hash based on this job's commands and the
	 * workingdir.
	 *
	 * @return the hash code that represents the version of this job without any
	 *         inputs or outputs
	 */
	private long computeHash() {
		// Working directory first, then the commands' checksum. Two jobs with the same commands
		// and directory get the same key.
		return Crc64.updateCrc(commands.checksum(), Crc64.updateCrc(0L,
				workingDir));
	}

	/**
	 * See superclass documentation regarding this method
	 *
	 * @see BuildJob#browse(BuildManager, Collection)
	 */
	@Override
	public void browse(BuildManager manager, Collection contents) {
		super.browse(manager, contents);

		contents.add("Build Step: " + name);
		contents.add(getTarget());
		contents.add("Working Directory: " + workingDir);
		contents.add("Root: " + root);

		contents.add(new NodeCollection("Inputs", inputs));
		contents.add(new NodeCollection("Outputs", outputs));

		if (target != null) {
			contents.add(target);
		}
		if (step != null) {
			contents.add(step);
		}
		if (tool != null) {
			contents.add(tool);
		}
		contents.add(commands);

		contents.add(new NodeCollection("Dependencies", new TreeSet(
				getAllDependencies())));

		if (explicitDependencies != null && !explicitDependencies.isEmpty()) {
			contents.add(new NodeCollection("Explicit Dependcies",
					explicitDependencies));
		}

		if (generatedDependencies != null) {
			contents.add(new NodeCollection("Generated Dependencies",
					new TreeSet(generatedDependencies)));

		}

		if (toolDependencies != null) {
			contents.add(new NodeCollection("Tool & Target Dependencies",
					new TreeSet(toolDependencies)));

		}

		if (commandDependencies != null) {
			contents.add(new NodeCollection("Command Dependencies",
					new TreeSet(commandDependencies)));

		}

		if (includedOutputs != null) {
			contents.add(new NodeCollection("Included Outputs", includedOutputs));
		} else {
			contents.add("No Included Outputs");
		}
		long dependencySize = 0;

		// The first missing dependency stops the sum; a total of -1 hides the size line.
		for (Iterator i = getAllDependencies().iterator(); i.hasNext();) {
			BuildFile file = (BuildFile) i.next();
			if (!file.exists()) {
				// the total is unknown when a dependency is missing
				dependencySize = -1;
				break;
			}
			dependencySize += file.getFile().length();
		}

		if (dependencySize >= 0) {
			contents.add("Total Input Size: "
					+ Formats.formatSignedBytes(dependencySize));
		}

		// getVersion throws when a dependency is missing or a cycle is found; the browser shows a
		// note instead.
		try {
			contents.add("Version: " + Long.toHexString(getVersion().longValue()));
			contents.add("(match): " + versionsMatch(manager));
		} catch (RuntimeException e) {
			contents.add("Version: Cannot be calculated");
		}
	}

	/**
	 * Set some new inputs for this job.
	 *
	 * @param inputs
	 *            the new inputs
	 */
	public final void setInputs(List inputs) {
		this.inputs = inputs;
	}

	/**
	 * Set some new outputs for this job.
	 *
	 * @param outputs
	 *            the new outputs
	 */
	public final void setOutputs(List outputs) {
		this.outputs = outputs;
	}

	/**
	 * Make sure required properties are set up
	 */
	@Override
	public final void onStart() {
		try {
			getAllDependencies();
			getDependents();
			getVersion();
		} catch (Exception e) {
			// BuildRuleException gets here through @SneakyThrows and is wrapped; other runtime
			// exceptions pass through unchanged.
			if (e instanceof BuildRuleException) {
				throw new BuildException((BuildRuleException) e);
			}
			throw e;
		}
	}

	/**
	 * Override of method in superclass, this version will verify that the tool
	 * which this job uses is available.
	 *
	 * @return true if the tool environment is satisfied.
	 */
	@Override
	public final boolean isRequired() {
		return getToolEnvironment().isSatisfied();
	}

	/**
	 * Get the current version of this job. Calculate it if it has not yet been
	 * evaluated.
	 *
	 * @return The version of the job.
	 * @throws BuildException
	 *             if an problem occurs calculating version
	 */
	public final Long getVersion() {
		// The version is a CRC chain that starts from the commands' checksum and folds in each
		// dependency, each emitted file and each explicit dependency's version, in iteration
		// order.
		if (cachedVersion == null) {
			try {
				// calculatingVersion serves as a re-entry guard. If it is already set, a
				// dependency's version calculation has led back to this job.
				if (this.calculatingVersion) {
					throw new BuildRuleException("Error: " + this
							+ " is self-referenced");
				}
				this.calculatingVersion = true;

				Logger2 logger = Logger2.getInstance();
				boolean verbose = logger.isVerboseVersions();

				try {
					if (verbose) {
						logger.log("[Version] Calculating " + this);
					}

					long version = this.commands.checksum();
					if (verbose) {
						logger.log("[Version] = <commands>: "
										+ Long.toHexString(version));
					}
					long toolWorker;
					if ((toolWorker = this.getToolEnvironment()
							.getInstalledTime()) != 0) {
						version = Crc64.updateCrc((version + 1), toolWorker);
						if (verbose) {
							logger.log("[Version] = += <tool-set files> "
											+ Long.toHexString(toolWorker) + " = "
											+ Long.toHexString(version));
						}
					}

					for (BuildFile file : (Iterable<BuildFile>) this.getAllDependencies()) {
						Job job = file.getJob();
						long parameterValue;
						// A file that no job builds adds its own value and must exist.
						if (job == null) {
							if (!file.exists()) {
								throw new BuildRuleException(
										"Tried to get checksum of "
												+ file.getFullPath()
												+ ", which does not exist");
							}
							parameterValue = file.getLimit();
						} else if (job.getReport() == this.report) {
							// We're in the same build phase as the job that produced
							// this output - therefore we will use its version number
							// rather than calculating the checksum.
							parameterValue = job.getVersion();
						} else if (!job.getReport().isSealed()) {
							throw new BuildException("calculateVersion called on job (" + this
									+ ") that references a job from a previous phase (" + job
									+ ") that hasn't been built");
						} else {
							parameterValue = file.getLimit();
						}

						// Calculate CRC of "parameters"
						version = Crc64.updateCrc((version + 1), parameterValue);
						if (verbose) {
							logger.log("[Version] += "
											+ file + ": " + Long.toHexString(parameterValue)
											+ ", " + Long.toHexString(version));
						}
					}

					if (this.tool != null) {
						List emits = this.tool.getEmits();
						for (Iterator iter = emits.iterator(); iter.hasNext();) {
							ToolFile emit = (ToolFile) iter.next();
							long parameterValue = emit.checksum();
							version = Crc64.updateCrc((version + 1), parameterValue);
							if (verbose) {
								logger.log("[Version] += Emits " + emit + ": "
												+ Long.toHexString(parameterValue) + ", "
												+ Long.toHexString(version));
							}
						}
					}

					if (this.explicitDependencies != null) {
						Iterator i = this.explicitDependencies.iterator();
						while (i.hasNext()) {
							Job dependency = (Job) i.next();
							long dependencyVersion = dependency.getVersion().longValue();
							version = Crc64.updateCrc((version + 1), dependencyVersion);
							if (verbose) {
								logger.log("[Version] += " + dependency + ": "
										+ Long.toHexString(dependency.getVersion().longValue())
										+ ", " + Long.toHexString(version));
							}
						}
					}

					// Cached only on success; the guard is cleared after this point.
					this.cachedVersion = Long.valueOf(version);

					if (verbose) {
						logger.log("[Version] " + this + " = "
								+ Long.toHexString(this.cachedVersion.longValue()) + "\n");
					}

				} catch (BuildRuleException e) {
					throw new BuildRuleException(e.getMessage()
							+ "\n... whilst calculating version of " + this, e);
				} finally {
					this.calculatingVersion = false;
				}
			} catch (BuildRuleException e) {
				throw new BuildException("Error calculating version of " + this, e);
			}
		}
		return cachedVersion;
	}

	/**
	 * Get the tool used by this job.
	 *
	 * @return the tool used by the job
	 */
	public final Tool getTool() {
		return tool;
	}

	/**
	 * Reset the build state of this job, its outputs and the jobs that depend
	 * on it.
	 */
	public final synchronized void invalidateOutputs() {
		// Dependees are reset too, because their status was derived from this job's outputs.
		markStatusUnknown();
		for (int i = 0; i < outputs.size(); i++) {
			getOutput(i).reset();
		}
		for (Iterator iter = dependees.iterator(); iter.hasNext();) {
			BuildJob job = (BuildJob) iter.next();
			job.markStatusUnknownAgain();
		}
	}

	/**
	 * Get one of the outputs of this job.
	 *
	 * @param index
	 *            the index of the output to get
	 * @return the output required
	 */
	public final ConfigEntry getOutput(int index) {
		return (ConfigEntry) outputs.get(index);
	}

	/**
	 * Displays the job name
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Delete all the outputs once the job is stopped.
	 */
	@Override
	public final synchronized void onStop() {
		deleteOutputs();
		markStatusUnknown();
	}

	private void deleteOutputs() {
		for (int i = 0; i < outputs.size(); i++) {
			BuildFile output = getOutput(i).getSetting();
			Logger2.getInstance().logVerbose(
					"Deleting " + output);
			output.delete();
		}
	}

	/**
	 * Get the number of ConfigEntry entries associate with this job.
	 *
	 * @return the number of outputs for this job.
	 */
	public final int getOutputCount() {
		return outputs.size();
	}

	/**
	 * Test if file is an output of this job.
	 *
	 * @param f
	 *            the file to check
	 * @return true if this job has f as an output
	 */
	private boolean hasOutput(BuildFile f) {
		for (Iterator iter = outputs.iterator(); iter.hasNext();) {
			ConfigEntry spec = (ConfigEntry) iter.next();
			if (spec.getSetting() == f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the jobs that need to be run before this job can be. This is
	 * determined by searching all the dependencies of this job for jobs.
	 *
	 * @return the set of jobs this job depends on
	 */
	@Override
	public final BuildFileSet getDependents() {
		// 100 is the depth budget for collectDependents.
		computeDependents(100);
		return dependents;
	}


	@SneakyThrows
	private BuildFileSet computeDependents(int depth) {
		// Recursion into other jobs takes the same class lock again, which Java allows for the
		// holder.
		synchronized (BuildJob.class) {
			if (this.dependents == null) {
				Set jobSet = new HashSet();
				for (Iterator i = getAllDependencies().iterator(); i.hasNext();) {
					BuildFile file = (BuildFile) i.next();
					try {
						Job job = file.getJob();
						if (job != null) {
							// A job requiring a file it builds would wait on itself.
							if (job == this) {
								throw new BuildRuleException(this
										+ " is self referenced (requires "
										+ file + ", which it also builds)");
							}
							collectDependents(job, jobSet, depth);
						}
					} catch (BuildRuleException e) {
						// Each level adds its file and job to the message, so the failure shows
						// the whole chain.
						throw new BuildRuleException(e
								+ "\n ... calculating jobs required for " + file
								+ "\n ... whilst calculating dependent jobs of "
								+ this);
					}
				}
				// Explicit dependencies are added after the search and are not searched in turn.
				this.dependents = new BuildFileSet(BuildJob.class, jobSet);
				if (explicitDependencies != null) {
					this.dependents.addAll(explicitDependencies);
				}
			}
		}
		return dependents;
	}

	/**
	 * Only jobs that directly produce a dependency are listed; there is no recursion and no
	 * explicit dependencies.
	 */
	@Override
	public final BuildFileSet getUpstreamSet() {
		synchronized (BuildJob.class) {
			if (upstream == null) {
				upstream = new BuildFileSet(BuildJob.class);
				for (Iterator i = getAllDependencies().iterator(); i.hasNext();) {
					BuildFile file = (BuildFile) i.next();
					Job job = file.getJob();
					if (job != null) {
						upstream.add(job);
					}
				}
			}
		}
		return upstream;
	}

	/**
	 * Collect all the jobs that this job is dependent upon.
	 *
	 * @param job The job to add
	 * @param set The set the jobs are collected into
	 * @param depth the remaining recursion depth
	 */
	@SneakyThrows
	private void collectDependents(Job job, Set set, int depth) {
		// The check comes before the decrement, so a start of 100 allows 100 nested levels and the
		// 101st throws.
		if (depth-- == 0) {
			throw new BuildRuleException("Max job depth exceeded");
		}
		// Jobs already in the set are skipped, which ends shared or cyclic paths.
		if (!set.contains(job)) {
			set.add(job);
			for (Iterator i = job.computeDependents(depth).iterator(); i.hasNext();) {
				BuildJob dependent = (BuildJob) i.next();
				collectDependents((Job) dependent, set, depth);
			}
		}
	}

	public final int clean(BuildRunner runner, Set fileSet) {
		// Root jobs of exported targets are never cleaned.
		if (root && target != null && target.isExport()) {
			return 0;
		}
		int count = 0;
		// Delete each existing output of this job.
		for (int index = 0; index < getOutputCount(); index++) {
			if (getOutput(index).isDefault()) {
				Logger2.getInstance().logVerbose(
					"Deleting " + getOutput(index).getTitle());
				getOutput(index).delete();
				count++;
			}
			// Every output's key is recorded, whether it was deleted or not.
			fileSet.add(FileUtil.encodeName(getOutput(index).getTitle()));
		}
		// Delete the worker database files
		if(tool != null)
		{
			for (Iterator iter = tool.getDatabases().iterator(); iter.hasNext();) {
				WorkerDatabase database = (WorkerDatabase) iter.next();
				for(BuildFile dbFile : database.getWorkers())
				{
					if(dbFile.exists())
					{
						Logger2.getInstance().logVerbose(
										"Deleting " + dbFile.getFullPath());
						dbFile.delete();
						count++;
					}
				}
			}
		}
		// Delete the files emitted by the previous run of this job.
		emittedFiles = runner.getContext().getJobRecord(this);
		if (emittedFiles != null && !emittedFiles.isEmpty()) {
			for (Iterator iter = emittedFiles.iterator(); iter.hasNext();) {
				String fileName = (String) iter.next();
				File file = new File(runner.getContext().getDirPath(),
						fileName);
				if (file.exists()) {
					Logger2.getInstance().logVerbose(
							"Deleting " + fileName);
					if (file.delete()) {
						count++;
					}
				}
			}
			emittedFiles = null;
			// The record is rewritten once its files have been deleted.
			runner.getContext().recordJob(this);
		}

		// Invalidate the outputs of jobs that have inputs.
		if (inputs.size() > 0) {
			invalidateOutputs();
		}
		return count;
	}

	public final boolean isCached() {
		return this.cache;
	}

	public final boolean isRoot() {
		return this.root;
	}

	public final Target getSourceTarget() {
		return this.target;
	}

	public final long uploadOutputs(Workspace ws, ImogenConnection conn)
			throws IOException {
		long bytesUploaded = 0;
		// Outputs and emitted files are all stored under this one version.
		final long version = getVersion();
		for (Iterator i = outputs.iterator(); i.hasNext();) {
			ConfigEntry spec = (ConfigEntry) i.next();
			try {
				conn.uploadUncompressed(spec.getSetting(), version);
			} catch (Exception e) {
				throw new IOException(e.getMessage() + " whilst putting " + spec.getSetting() + " version " + Long.toHexString(version));
			}
			bytesUploaded += spec.getOffset();
		}
		if (emittedFiles != null) {
			XmlLineList index = new XmlLineList();
			for (Iterator i = emittedFiles.iterator(); i.hasNext();) {
				String imogenPath = (String) i.next();
				File file = new File(ws.getDirPath(),
						imogenPath);
				try {
					conn.uploadFile(FileUtil.encodeName(imogenPath), Long.valueOf(version), file,
							CompressionMode.DONT_COMPRESS);
				} catch (Exception e) {
					throw new IOException(e.getMessage() + " whilst putting " + imogenPath + " version " + Long.toHexString(version));
				}
				index.add(imogenPath);
				bytesUploaded += file.length();
			}
			// The emits index is written to a temporary file and deleted whether or not the upload
			// succeeds.
			File indexFile = File.createTempFile("imogen.", ".emits");
			try {
				index.writeToFile(indexFile.toString());
				conn.uploadFile(emitsFileName(), Long
						.valueOf(version), indexFile,
						CompressionMode.DONT_COMPRESS);
			} finally {
				indexFile.delete();
			}
			return bytesUploaded;
		}
		return bytesUploaded;
	}

	private String emitsFileName() {
		// The "!" prefix keeps the index key apart from the keys of ordinary emitted files.
		return FileUtil.encodeName("!" + getOutputPath()
				+ ".emits");
	}

	/**
	 * Attempt to restore all the outputs for this job from the cache.
	 *
	 * @param manager the build manager
	 * @return true if all outputs were retrieved
	 */
	public final boolean restoreFromCache(BuildManager manager) {
		ImogenConnection conn;
		conn = RemoteCache.getInstance().borrowConnection();
		try {
			if (restoreOutputs(manager, conn)) {
				return true;
			}
		} finally {
			// The connection is returned even when restoring throws.
			RemoteCache.getInstance().returnConnection(conn);
		}
		return false;
	}

	/**
	 * Attempt to restore all the outputs for this job from the cache.
	 *
	 * @param conn
	 *            the connection to the remote cache.
	 * @return true if all outputs were available.
	 */
	@SneakyThrows
	public final boolean restoreOutputs(BuildManager manager,
			ImogenConnection conn) {
		Workspace ws = manager.getContext();
		boolean exists;
		boolean result = true;
		boolean deleteable = false;
		Long version = getVersion();
		for (Iterator i = outputs.iterator(); i.hasNext();) {
			ConfigEntry spec = (ConfigEntry) i.next();
			// The loop stops at the first output the cache lacks. deleteable records whether any
			// output was found before that.
			exists = conn.fetchIfNewer(spec.getSetting(), version);
			if (exists) {
				deleteable = true;
			} else {
				result = false;
			}
			if (result == false) {
				break;
			}
		}
		// Emitted files are restored only when every output was found and the tool declares
		// emitted files.
		if (result == true && tool != null
				&& !tool.getEmits().isEmpty()) {
			File indexFile = File.createTempFile("imogen.", ".emits");
			try {
			if (conn.decompressRemote(emitsFileName(),
					version, indexFile, CompressionMode.DECOMPRESS)) {
				XmlLineList list = new XmlLineList(indexFile);
				for (Iterator i = list.iterator(); i.hasNext();) {
					String imogenPath = (String) i.next();
					File file = new File(ws.getDirPath(),
							imogenPath);
					// Each listed path must resolve inside the workspace directory before anything
					// is written to it.
					if (!isWithin(new File(ws.getDirPath(), ""), file)) {
						result = false;
						break;
					}
					result &= conn.decompressRemote(FileUtil.encodeName(imogenPath),
						version, file, CompressionMode.DECOMPRESS);
					if (result == false) {
						break;
					}
				}
				indexFile.delete();
			} else {
				indexFile.delete();
				result = false;
			}
			} finally {
				indexFile.delete();
			}
		}
		if (result == false) {
			if (deleteable) {
				// A partial restore is removed so a half set of outputs can't pass the timestamp
				// checks.
				deleteOutputs();
			}
		} else {
			// Reset the build state and record the version of the restored outputs.
			invalidateOutputs();
			onPrepare(ws);
		}
		return result;
	}

	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		// A separator is appended so that "/ws2/a" doesn't count as being within "/ws".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.startsWith(prefix);
	}

	public final boolean isCachedOutputs(ImogenConnection conn) throws IOException {
		Long version = getVersion();
		for (Iterator i = outputs.iterator(); i.hasNext();) {
			ConfigEntry spec = (ConfigEntry) i.next();
			if (!conn.queryStatus(spec.getSetting(), version)) {
				return false;
			}
		}
		return true;
	}

	public final void setCacheDisabled(boolean cache) {
		this.cache = false;
	}

	public final void printCommands(PrintWriter stream) {
		for (Iterator iter = commands.iterator(); iter.hasNext();) {
			Command command = (Command) iter.next();
			command.printCommand(stream);
		}

	}

	/**
	 * Associate a version with all the outputs of this job.
	 * @param ws The workspace for which to prepare the job
	 */
	@Override
	public final synchronized void onPrepare(Workspace ws) {
		// Stateless workspaces keep no versions.
		if (ws.isStateless()) {
			return;
		}
		Long version = getVersion();
		if (!outputs.isEmpty()) {
			for (Iterator iter = outputs.iterator(); iter.hasNext();) {
				ConfigEntry spec = (ConfigEntry) iter.next();
				spec.setLimit(version);
				if (Logger2.getInstance().isVerboseVersions()) {
					Logger2.getInstance().log("Set version of " + spec.getHelp() + " to " + Long.toHexString(version.longValue()));
				}
			}
		} else {
			// A job without outputs stores its version under the computeHash key, the same key
			// checkVersions reads.
			ws.setVersion(Long.valueOf(computeHash()), version);
			if (Logger2.getInstance().isVerboseVersions()) {
				Logger2.getInstance().log("Set version of " + name + " to " + Long.toHexString(version.longValue()));
			}
		}
	}

	/**
	 * Test if the current jobs version matches what the on-disk metadata says it should be
	 * @param manager
	 * @return true if versions match
	 */
	@SneakyThrows
	public final boolean versionsMatch(BuildManager manager) {
		Long version = getVersion();

		// In force mode the stored versions of existing outputs are overwritten with the current
		// version and the result is always true; a missing output throws instead.
		if (manager.getOptions().isForceVersionsMatch()) {
			for (Iterator iter = outputs.iterator(); iter.hasNext();) {
				ConfigEntry spec = (ConfigEntry) iter.next();
				if (!spec.isDefault()) {
					throw new BuildRuleException("Missing files found with --forceVersionsMatch");
				}
				Long defaultVersion = spec.getDefaultValue();
				if (defaultVersion == null || !defaultVersion.equals(version)) {
					manager.getContext().setVersion(spec.getTimeout(),
							version);
				}
			}
			return true;
		} else {
			for (Iterator iter = outputs.iterator(); iter.hasNext();) {
				ConfigEntry spec = (ConfigEntry) iter.next();
				if (!spec.isDefault()) {
					return false;
				}
				Long defaultVersion = spec.getDefaultValue();
				if (defaultVersion == null) {
					if (Logger2.getInstance().getOptions().isVerboseVersions()) {
						Logger2.getInstance().log("Existing version of " + spec.getHelp() + " is unknown");
					}
					return false;
				}
				if (!defaultVersion.equals(version)) {
					if (Logger2.getInstance().getOptions().isVerboseVersions()) {
						Logger2.getInstance().log("Existing version of " + spec.getHelp() + " differs: " + defaultVersion + " != " + version);
					}
					return false;
				}
			}
			return true;
		}
	}

	@Override
	public final void verify(BuildManager manager) throws BuildRuleException {
		// check that we can satisfy with distribution if we need to
		if (tool != null) {
			try {
				if (getConfig() == SendPolicy.Never) {
					checkToolDistribution("\nand the tool is set to never distribute.");
				} else {
					if (!manager.isDistributed()) {
						checkToolDistribution("\nand distribution is disabled.");
					} else if (tool.getRule().isAvailable()
							&& !getToolEnvironment().isRemote()
							&& !tool.getRule().isLocal()) {
						throw new BuildRuleException("The tool set '" + tool.getRule()
								+ "' needs checksums: " + tool.getRule().checkVersion());
					}
				}
			} catch (BuildRuleException e) {
				throw new BuildRuleException(e.getMessage() + "\n... required for " + this + " (defined in " + tool.getFilename() + " line " + tool.getSourceLine() + ")");
			}
		}
	}

	private void checkToolDistribution(String message) throws BuildRuleException {
		if (!tool.getRule().isSatisfied()) {
			throw new BuildRuleException("The tool set '"
					+ tool.getRule() + "' is not installed: "
					+ tool.getRule().checkVersion() + message);
		}
	}

	public final List getOutputList() {
		return outputs;
	}

	public final List getInputList() {
		return inputs;
	}

	public final List getIncludedOutputs() {
		return includedOutputs;
	}

	@Override
	public String getLabel() {
		return " for " + getTarget().getDisplayName();
	}

	@Override
	public final String getDescription() {
		if (tool != null) {
			return tool.toString();
		}
		return name;
	}

	public final String getWorkingDir() {
		return workingDir;
	}

	/**
	 * Gets the working directory this job operates in, this is the directory in
	 * which command will be executed.
	 *
	 * @return A string representing the directory name.
	 */
	public final String getWorkingDirectory() {
		return workingDir;
	}

	/**
	 * The job's place within the source tree: its working directory.
	 */
	public final String getBaseName() {
		return workingDir;
	}

	public final void setWorkingDir(String value) {
		this.workingDir = value;
	}

	public final String describeVersions() {
		StringBuilder sb;
		sb = new StringBuilder();
		sb.append("Required #"
				+ Long.toHexString(getVersion().longValue()) + "; ");
		sb.append("Current {");
		for (int i = 0; i < outputs.size(); i++) {
			if (i != 0) {
				sb.append(", ");
			}
			ConfigEntry spec = (ConfigEntry) outputs.get(i);
			Long defaultVal = spec.getDefaultValue();
			sb.append(spec.getSetting()
					+ " = "
					+ (defaultVal == null ? "?" : "#"
							+ Long.toHexString(defaultVal.longValue())));
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public final String getKey() {
		StringBuilder builder = new StringBuilder();
		for (Iterator iter = commands.iterator(); iter.hasNext();) {
			Command cmd = (Command) iter.next();
			if (builder.length() > 1) {
				builder.append("\n");
			}
			builder.append(cmd.toString());
		}
		return builder.toString();
	}

	/**
	 * True only when no command dependency is enabled and the job has no inputs, included outputs
	 * or explicit dependencies.
	 */
	public final boolean isPassThrough() {
		for (Iterator iter = commandDependencies.iterator(); iter.hasNext();) {
			BuildFile file = (BuildFile) iter.next();
			if (file.isEnabled()) {
				return false;
			}
		}
		return inputs.isEmpty()
				&& (includedOutputs == null || includedOutputs.isEmpty())
				&& (explicitDependencies == null || explicitDependencies
						.isEmpty());
	}

	/**
	 * Clear any cached state data.
	 */
	@Override
	public final void resetState() {
		super.resetState();
		dependencySet = null;
	}

	private CommandGroup getCommandGroup() {
		if (tool != null) {
			return tool.getReload();
		}
		return null;
	}

	public final void reload(BuildManager manager) {
		CommandGroup reload = getCommandGroup();

		if (reload != null) {
			try {
				reload.reload(manager, this);
			} catch (Exception e) {
				Logger2.getInstance().warn("Error reloading: " + e);
			}
		}
	}

	public final boolean hasCommandGroup() {
		if (getCommandGroup() != null) {
			return true;
		}
		return false;
	}

	public final BuildFileSet getEmittedFiles() {
		return emittedFiles;
	}

	public final void setEmittedFiles(BuildFileSet emittedFiles) {
		this.emittedFiles = emittedFiles;
	}

	public final void setExplicitDependencies(BuildFileSet explicitDependencies) {
		this.explicitDependencies = explicitDependencies;
	}

	public final String getOutputPath() {
		if (!outputs.isEmpty()) {
			return ((ConfigEntry) outputs.get(0)).getTitle();
		} else {
			// Used as the path for jobs without outputs; it also names their emits index in the
			// cache.
			return workingDir + "/" + getName() + "/" + getTarget().getRoot();
		}
	}

	public final void loadJobRecord(Workspace ws) {
		this.timestampFiles = ws.getJobRecord(this);
	}
}
