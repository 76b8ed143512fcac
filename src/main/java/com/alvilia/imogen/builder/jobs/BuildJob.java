/*
 * Runs a tool's command list on a worker to turn input resources into output resources, and
 * decides whether that run is needed. The constructor links each output back to this job, gathers
 * tool, command and generator dependencies, then registers the job with the workspace. needsBuild
 * checks dependent jobs first, then output existence and timestamps against the transitive set
 * from collectDependencies, then a CRC-64 version from getVersion. The dependency set, dependent
 * jobs and version are computed lazily once and cached, and release forces all three. onPrepare,
 * writeVersions, restoreOutputs, checkOutputs and checkVersions record or match outputs against
 * that version.
 */
package com.alvilia.imogen.builder.jobs;

import com.alvilia.collect.AddressUtils;
import com.alvilia.collect.PathUtils;
import com.alvilia.collect.SortedArraySet;
import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.DatabaseSpec;
import com.alvilia.imogen.Described;
import com.alvilia.imogen.NamedCollection;
import com.alvilia.imogen.NamedValue2;
import com.alvilia.imogen.ProjectContext;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.RemoteMode;
import com.alvilia.imogen.StepList;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.ToolStep;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Truth;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.ServerConnection;
import com.alvilia.imogen.builder.builtin.CommandRunner;
import com.alvilia.imogen.builder.builtin.LogSink;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.slaves.LocalWorker;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.BuildException;
import com.alvilia.imogen.exceptions.WrappedBuildException;
import com.alvilia.imogen.exec.ExecutionContext;
import com.alvilia.imogen.scanners.IDependencyGenerator;
import com.alvilia.imogen.utils.Crc64;

import lombok.SneakyThrows;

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
 * A BuildJob is a {@link Job} with inputs and outputs.
 */
public class BuildJob extends Job implements Described {
		
	/**
	 * NamedValue2 entries whose values are the Resources consumed; collectDependencies starts its
	 * walk from each value.
	 */
	protected List inputs;
	
	/**
	 * NamedValue2 entries whose values are the produced Resources; both constructors point each
	 * value's job at this object, and getOutput(i) indexes this list.
	 */
	protected List outputs;	
	
	/** Whether this is a root build job, i.e. one created directly for a target. */
	protected boolean root;
	
	/** Any file which has been included in the list of outputs for this target (ignored if not a root job) */
	private List includedOutputs;
	
	/**
	 * Filled by scanDependencies from the tool set, then extended with the target's requires for
	 * root jobs.
	 */
	protected Set toolDependencies;
	
	/**
	 * Executables found as project files plus files named by argument scanners, excluding this
	 * job's own outputs; collectDependencies iterates it without a null check, so scanDependencies
	 * must run first.
	 */
	private Set commandDependencies;

	/** Dependencies reported by the tool's dependency generator */	
	private Set generatedDependencies;
	
	/**
	 * Cached result of collectDependencies; built once under the Job.class lock and reused by
	 * needsBuild, getVersion and the job-graph methods.
	 */
	private SortedArraySet dependencies;

	/** Configuration options */
	protected ProjectContext options;
		
	/** The working directory that should be used whilst calculating the dependencies. */
	protected String workingDirectory;
	
	/**
	 * Target passed to the full constructor; null when the job is built directly from a tool.
	 */
	private Target config;
	
	/**
	 * Step the label was expanded from; only read by browse.
	 */
	private ToolStep settings;
	
	/**
	 * Tool set copied in configure; many methods treat null as "no tool" and fall back to local
	 * behaviour.
	 */
	protected BuildTool toolSet;

	/** The commands run to build this job */
	public StepList commands;
	
	/**
	 * Version cached by getVersion; null until first computed.
	 */
	private Long version;

	/** Environment setup commands for module (if any) */
	protected String environment;
	
	/**
	 * Starts as the tool set's cacheable flag in configure and is cleared by clearSkipped.
	 */
	private boolean skipped;
	/**
	 * Database resources that onExecute locked for a worker, kept so a later call with a null
	 * worker can unlock the same ones.
	 */
	private List commandOutputs;

	/**
	 * Jobs added to dependentJobs on top of those found through dependencies; also consulted by
	 * hasNoInputs.
	 */
	protected SortedArraySet extraDependents;

	/**
	 * Leaves every field unset; callers must fill inputs, outputs and the tool before use.
	 */
	public BuildJob(){}

	/** Build a build job for the specified target category */
	public BuildJob(XmlProcessor context, Workspace scheduler, Target config, List inputs, List outputs, ToolStep step, 
		BuildTool toolSet, boolean root) throws LocatedException, BuildException {	
		// Runs first so toolSet and environment are set before the dependency generator and
		// scanDependencies read them.
		configure(toolSet);
		this.root = root;
		this.config = config;
		// Also stored as options because collectDependency passes it to Resource.getReferences.
		this.options = config; 
		settings = step;
		// Base directory for resolving command executables in scanDependencies and for running
		// commands in run.
		workingDirectory = config.getProject2().getDirectory();
		flagged = config.isTest();		
		this.inputs = inputs;
		this.outputs = outputs;
		if (step != null)
			label = context.expandVariables("job",step.stepName);
		// Marks each output as built by this job; a non-null job later stops reference recursion
		// in collectDependency and lets computeRequiredJobs find this job as a producer.
		Iterator it = outputs.iterator();
		while (it.hasNext()) {
			NamedValue2 output = (NamedValue2) it.next();
			output.getValue().setJob(this);
			config.getProject2().addOutput(output.getValueText());
		}
		// Any Throwable from the generator is rethrown as a LocatedException naming the generator
		// and tool set; a null entry in its result is rejected before the set is kept.
		if (toolSet.getDependencyGenerator() != null) {
			generatedDependencies = null;
			Logger2.getInstance().info("Using custom dependency generator for "+this.toolSet);
			Set generated;
			try {
				generated = this.toolSet.getDependencyGenerator().getDependencies(context, this);
			}
			catch (Throwable ex) {
				throw new LocatedException(ex+"\n... whilst invoking "+this.toolSet.getDependencyGenerator()+" for "+this.toolSet);
			}
			Iterator deps = generated.iterator();
			while (deps.hasNext()) {
				Resource res = (Resource) deps.next();
				if (res == null)
					throw new BuildException(this.toolSet.getDependencyGenerator()+" generated null dependency for "+this.inputs);
			}
			generatedDependencies = generated;
		}
		// Must be built before scanDependencies, which walks these commands.
		commands = new StepList(context, toolSet.getCommand());
		scanDependencies(context, scheduler);
		// Comes after scanDependencies because that call replaces toolDependencies with a new set.
		if (root) {
			toolDependencies.addAll(config.getRequires());
			includedOutputs = config.getNamespaceFiles();
		}
		// Registration is the last step, so the workspace only sees a fully initialised job.
		scheduler.addJob(this);
		Logger2.getInstance().verbose("Job created for "+outputs);
	}
	
	/** Build a single root job directly from a tool. */
	public BuildJob(List inputs, List outputs, BuildTool toolSet) {
		configure(toolSet);
		root = true;
		workingDirectory = "";
		flagged = false;
		buildPolicy = toolSet.getDistribution();
		this.inputs = inputs;
		this.outputs = outputs;
		commands = toolSet.getCommand();
		Iterator it = outputs.iterator();
		while (it.hasNext()) {
			NamedValue2 output = (NamedValue2) it.next();
			output.getValue().setJob(this);
		}
	}	

	/**
	 * Result buffer carries the first failing command's exit code, or 2002 when a directory cannot
	 * be created, or 3001 when a command throws LocatedException.
	 */
	@Override
	public final TtyBuffer run(LocalWorker worker, BuildSession build) {
		try {
			// Creates the parent directory of every output and of every tool database selected for
			// this worker before any command runs.
			for (NamedValue2 output : (List<NamedValue2>) outputs) {
				PathUtils.createDirectories(PathUtils.directoryWithSlash(output
					.getValue().getCanonicalPath2()));
			}
			if (toolSet != null) {
				for (DatabaseSpec spec : (List<DatabaseSpec>) toolSet.getDatabases()) {
					PathUtils.createDirectories(PathUtils.directoryWithSlash(spec.select(worker).getCanonicalPath2()));
				}
			}
		}
		catch (IOException err) {
			build.broadcastMessage("Error: "+err.toString());
			return new TtyBuffer(2002);
		}
		String envCommand = getEnvironment();
		if (envCommand == null)
			throw new NullPointerException(this+" has null environment");

		// Prepends two variable lines, the worker id and the pool's worker count, ahead of the
		// job's own environment text.
		envCommand = "IMOGEN_WORKER_ID="+worker.getWorkerId()+
		"\nIMOGEN_NUM_WORKERS="+worker.getPool2().getWorkerCount()+"\n"+envCommand;
		if (toolSet != null) {
			envCommand = toolSet.describeDatabases(envCommand, workingDirectory, worker);
		}
		boolean msErrors = build.getOptions().isMsErrors();
		long startTime = getTimestamp();
		TtyBuffer output = worker.getOutputBuffer();
		LogSink log = new LogForwarder(this, worker, output);
		try {
			ExecutionContext exec = new ExecutionContext(
				build.getProject(), 
				workingDirectory,
				envCommand);
			
			// Commands run in order; the first non-zero code from a command not marked ignore-fail
			// is stored on the buffer and stops the loop. Code 1001 is stored but not logged.
			for (int index = 0; index < commands.size(); ++index) {
				Tool command = (Tool) commands.get(index);
				Logger2.getInstance().verbose("Launching "+command);
				int errorCode = worker.notifyChange().run(
					exec, 
					command, 
					msErrors,
					startTime,
					log);
				if (errorCode != 0 && !command.isIgnoreFail()) {
					if (errorCode != 1001)
						Logger2.getInstance().verbose("Got return code "+errorCode);
					output.setErrorCode(errorCode);
					break;
				}
			}
		}
		catch (LocatedException ex) {
			try {
				log.write(ex.getMessage());
			}
			catch (IOException io) {
			}	
			output.setErrorCode(3001);
		}
		// After running, getProject clears output values and linked jobs' state, then needsBuild
		// is called again; a BuildException escaping it is wrapped as WrappedBuildException.
		synchronized (this) {
			getProject();
			try {
				needsBuild(build);
			}
			catch (Exception ex) {
				// needsBuild throws BuildException without declaring it
				if (ex instanceof BuildException)
					throw new WrappedBuildException((BuildException) ex);
				throw ex;
			}
		}
		return output;
	}

	/** Does this job need building? Calculated from last modified dates or versions of prerequisites */
	@Override
	@SneakyThrows
	public final boolean needsBuild(BuildSession context) {
		// Forced builds return before the cached state is read or set.
		if (forceBuild)
			return true;
			
		synchronized(this) {
			// Only an UNKNOWN state is computed; afterwards the stored TRUE or FALSE answer is
			// returned until the state is reset.
			if (buildState == Truth.UNKNOWN) {
				try {
					// if any dependencies need building, this needs building.
					Iterator deps = getDependentJobs().iterator();
					Job dep;
					while (deps.hasNext()) {					
						dep = (Job) deps.next();
						if (dep == this)
							throw new BuildException("Self referenced job: "+this);
						if (dep.needsBuild(context)) {
							setReason("Dependent job '" + dep
									+ "' needs building.");
							buildState = Truth.TRUE;
							return true;
						}
					}

					// normal jobs need building whenever an output does not
					// exist
					Workspace proj = context.getProject();
					Resource oldestFile = null;
					long smallestTimestamp = 0;
					// Timestamp checks are skipped when there are no outputs or timestamps are
					// ignored, leaving only the version check.
					if (outputs.size() > 0
							&& !context.getOptions().isIgnoreTimeStamps()) {
						if (!getOutput(0).isSet()) {
							this.setReason(getOutput(0).getValueType()
									+ " does not exist");
							buildState = Truth.TRUE;
							return true;
						}
						// Finds the oldest output. Example: outputs stamped 100 and 90 make 90 the
						// threshold, so a present dependency stamped 95 triggers a rebuild through
						// markNewer.
						smallestTimestamp = getOutput(0).getPrimitiveValue();
						oldestFile = (Resource) getOutput(0)
								.getValue();
						for (int index = 1; index < outputs.size(); ++index) {
							Resource x = (Resource) getOutput(index)
									.getValue();
							if (!x.isPresent()) {
								this.setReason(x.toString() + " does not exist");
								buildState = Truth.TRUE;
								return true;
							}
							long thisTimestamp = x.getTimestamp();
							if (thisTimestamp < smallestTimestamp) {
								smallestTimestamp = thisTimestamp;
								oldestFile = x;
							}
						}
						// all outputs exist, check all dependencies have
						// timestamps older than that of the oldest output.
						Iterator i = collectDependencies().iterator();

						// Dependencies that are not present are skipped here; getVersion rejects
						// missing unbuilt files later.
						while (i.hasNext()) {
							Resource fileToBuild = (Resource) i.next();
							if (fileToBuild.isPresent()
									&& fileToBuild.isNewerThan(oldestFile)) {
								markNewer(oldestFile, fileToBuild);
								return true;
							}
						}
					}
					// Each output's stored version, looked up by its long value, must equal
					// getVersion. Jobs without outputs are looked up instead by
					// getEnvironmentHash, the same key onPrepare writes.
					if (!isSplittable() && !context.getOptions().isIgnoreVersions()) {
						long hash = getVersion();
						if (outputs.size() > 0) {
							Iterator iterator = outputs.iterator();
							while (iterator.hasNext()) {
								NamedValue2 file = (NamedValue2)iterator.next();
								Long expected = proj.getVersion(file.getLongValue());
								if (expected == null) {
									setReason("Version of "+file.getValueText()+" is unknown");
									buildState = Truth.TRUE;
									return true;
								}
								if (!expected.equals(hash)) {
									setReason("Version of "+file.getValueText()+" has changed");
									buildState = Truth.TRUE;
									return true;
								}
							}
						}
						else {
							Long expected = proj.getVersion(Long.valueOf(getEnvironmentHash()));
							if (expected == null) {
								setReason("Version of "+label+" is unknown");
								buildState = Truth.TRUE;
								return true;
							}
							if (!expected.equals(hash)) {
								setReason("Version of "+label+" has changed");
								buildState = Truth.TRUE;
								return true;
							}
						}
					}
					markUpToDate();
					return false;
				} finally {
					if (context.getOptions().isVerboseReasons()) {
						if (buildState == Truth.TRUE)
							System.out.println(label+": "+reason);
						else
							System.out.println(label+": Up-to-date");
					}
				}
			}
			return buildState == Truth.TRUE;
		}
	}
				
	/**
	 * Locks on Job.class rather than this because the walk reaches other jobs' state, and
	 * computeRequiredJobs re-enters under the same lock.
	 */
	public final SortedArraySet collectDependencies() {
		synchronized (Job.class) {
			if (dependencies == null) {
				// A HashSet collapses a resource reached from several sources or references into
				// one entry; the sorted copy gives getVersion a stable order.
				Set myDeps = new HashSet();
				Iterator dep = inputs.iterator();
				while (dep.hasNext()) {
					Resource x = ((NamedValue2) dep.next()).getValue();
					collectDependency(myDeps, x, 0);
				}
				dep = commandDependencies.iterator();
				while (dep.hasNext()) {
					Resource candidate = (Resource) dep.next();
					collectDependency(myDeps, candidate, 0);
				}
				// Tool dependencies are skipped for jobs without a tool set even when the set is
				// present.
				if (toolSet != null) {
					dep = toolDependencies.iterator();
					while (dep.hasNext()) {
						Resource candidate = (Resource) dep.next();
						collectDependency(myDeps, candidate, 0);
					}
				}
				if (generatedDependencies != null) {
					dep = generatedDependencies.iterator();
					while (dep.hasNext()) {
						Resource candidate = (Resource) dep.next();
						collectDependency(myDeps, candidate, 0);
					}
				}
				if (includedOutputs != null) {
					dep = includedOutputs.iterator();
					while (dep.hasNext()) {
						Resource candidate = (Resource) dep.next();
						collectDependency(myDeps, candidate, 0);
					}
				}
				dependencies = new SortedArraySet(Resource.class, myDeps);
			}
		}
		return dependencies;
	}

	/** Add the resource and, unless a job builds it, the resources it references */
	private void collectDependency(Set results, Resource resource, int depth) {
		if (resource == null)
			throw new NullPointerException();
		if (results.add(resource)) {
			// Depth counts references from a starting dependency. Example: a.c referencing b.h
			// referencing c.h adds all three at depths 0, 1 and 2; a new resource reached at depth
			// 100 throws.
			if (depth == 100)
				throw new WrappedBuildException("Maximum reference depth reach");
			// Only resources no job builds are expanded, since a built resource's own inputs
			// belong to the job that builds it.
			if (resource.getJob() == null) {
				SortedArraySet deps = resource.getReferences(options);
				Iterator it = deps.iterator();
				while (it.hasNext()) {
					Resource other = (Resource)it.next();
					collectDependency(results, other, depth+1);
				}
			}
		}
	}
	
	/**
	 * With a worker and a tool set, the job is refused for that worker while any of its selected
	 * databases is locked.
	 */
	@Override
	public final boolean needsBuildWith(BuildSession context, Worker worker) {
		if (!super.needsBuildWith(context, worker))
			return false;
		if (worker == null || toolSet == null)
			return true;
		
		Iterator it = toolSet.getDatabases().iterator();
		while (it.hasNext()) {
			DatabaseSpec spec = (DatabaseSpec) it.next();
			Resource res = spec.select(worker);
			if (res.isLocked()) {
				return false;
			}
		}		
		return true;
	}
	
	/**
	 * A non-null worker locks each selected database and remembers it; a null worker unlocks those
	 * remembered resources, so a null call must follow a non-null one.
	 */
	@Override
	final public void onExecute(Worker worker) {
		if (toolSet != null) {
			if (worker == null) {
				Iterator it = commandOutputs.iterator();
				while (it.hasNext()) {
					Resource res = (Resource) it.next();
					res.lock((Worker)null);
				}
			}
			else {
				List dbs = toolSet.getDatabases();
				if (dbs.isEmpty())
					commandOutputs = Collections.EMPTY_LIST;
				else {
					commandOutputs = new ArrayList(dbs.size());
					Iterator it = dbs.iterator();
					while (it.hasNext()) {
						DatabaseSpec spec = (DatabaseSpec) it.next();
						Resource res = spec.select(worker);
						commandOutputs.add(res);
						res.lock(worker);
					}
				}
			}
		}
	}
	
	public final Set getToolDependencies() {
		return toolDependencies;
	}

	public final Set getCommandDependencies() {
		return commandDependencies;
	}

	public final Set getGeneratedDependencies() {
		return generatedDependencies;
	}
	
	public final IDependencyGenerator getDependencyGenerator() {
		if (toolSet == null)
			return null;
		return toolSet.getDependencyGenerator();
	}

	protected final void configure(BuildTool toolSet) {
		this.toolSet = toolSet;

		buildPolicy = toolSet.getDistribution();
		timeout = toolSet.getTtyMode();
		timestamp = toolSet.getTimeout();
		environment = toolSet.getOutput().getEnvironment();
		threading = toolSet.getThreading();
		skipped = toolSet.isCacheable();
		priority = toolSet.getRetries();
	}

	/**
	 * Rebuilds both toolDependencies and commandDependencies, discarding earlier contents.
	 */
	public final void scanDependencies(XmlProcessor context, Workspace proj) 
			throws LocatedException, BuildException {
		if (toolSet != null)
			toolDependencies = toolSet.getDependencies(context, getContext());
		else
			toolDependencies = new HashSet();
		
		commandDependencies = new HashSet();
		// Tracks the built-in "cd": its arguments are appended to dir so later executables resolve
		// against it, while argument scanners still receive workingDirectory.
		String dir = workingDirectory;	
		for (int index = 0; index < commands.size(); ++index) {
			Tool command = (Tool) commands.get(index);
			if (!CommandRunner.isBuiltin(command.getCommand())) {
				Resource x = null;
				// An executable counts as a dependency only when it maps to a project file that is
				// enabled or present.
				if (command.isValidFile(dir)) {
					x = proj.findFile(PathUtils.normalizePath(dir + command.getCommand()));
					if (x != null && (x.isEnabled() || x.isPresent())) {
						commandDependencies.add(x);
					}
				}
			}
			else if (command.getCommand().equals("cd"))
				dir = PathUtils.normalizePath(dir+command.getArguments());
			
			List deps = null;
			// Any scanner exception becomes a BuildException naming the command and scanner class.
			try {
				deps = command.getArgumentsScanner().getDependencies(proj, workingDirectory, command.getCommand(), command.getArguments());
			} catch (Exception e1) {
				throw new BuildException("Exception scanning arguments to "+command.getCommand()+" using "+command.getArgumentsScanner().getClass().toString()+": "+e1, e1);
			}
			

			// Scanner paths are resolved from "/" and created if unknown; this job's own outputs
			// are dropped, matched by identity.
			if (deps != null) {
				Iterator it = deps.iterator();
				while (it.hasNext()) {
					String dep = (String) it.next();
					Resource file = proj.getOrCreateFile("/", dep);
					if (!isOutput(file))
						commandDependencies.add(file);
				}
			}
		}
	}
	
	@Override
	public final ToolPackage getCategory() {
		if (toolSet != null)
			return toolSet.getOutput();
		else
			return ToolPackage.LOCAL;
	}

	/** The configuration this job was created for */
	public ProjectContext getContext() {
		return config;
	}
	
	/**
	 * CRC-64 of the working directory seeded with 0, then mixed with the command checksum; the
	 * version key for jobs without outputs.
	 */
	private long getEnvironmentHash() {
		return Crc64.updateLong(commands.checksum(), 
			Crc64.updateString(0, workingDirectory));
	}
	
	@Override
	public void browse(BuildSession build, Collection results) {
		super.browse(build, results);

		results.add("Build Step: "+label);
		results.add("Working Directory: "+workingDirectory);
		results.add("Root: "+root);
		results.add(new NamedCollection("Inputs", inputs));
		results.add(new NamedCollection("Outputs", outputs));
		if (config != null)
			results.add(config);
		if (settings != null)
			results.add(settings);
		if (toolSet != null)
			results.add(toolSet);
		results.add(commands);			
		results.add(new NamedCollection("Dependencies", new TreeSet(collectDependencies())));
		if (generatedDependencies != null)
			results.add(new NamedCollection("Generated Dependencies", new TreeSet(generatedDependencies)));
		if (toolDependencies != null)				
			results.add(new NamedCollection("Tool & Target Dependencies", new TreeSet(toolDependencies)));
		if (commandDependencies != null)
			results.add(new NamedCollection("Command Dependencies", new TreeSet(commandDependencies)));
		if (includedOutputs != null)
			results.add(new NamedCollection("Included Outputs", includedOutputs));
		else
			results.add("No Included Outputs");
		
		// Sum of the dependency file lengths; one missing dependency sets it to -1, so the size
		// line is omitted.
		long size = 0;
		for (final Resource res : (Iterable<Resource>) collectDependencies()) {
			if (!res.isPresent()) {
				size = -1;
				break;
			}
			size += res.getFile().length();
		}
		if (size >= 0) {
			results.add("Total Input Size: "+AddressUtils.formatSize(size));
		}

		// Version failures surface as runtime exceptions, reported as a line instead of aborting
		// the listing.
		try {
			results.add("Version: "+Long.toHexString(getVersion()));
			results.add("(match): "+checkVersions(build));
		}
		catch (RuntimeException ex) {
			results.add("Version: Cannot be calculated");
		}
	}

	public final void setInputs(List inputs) {
		this.inputs = inputs;
	}

	public final void setOutputs(List outputs) {
		this.outputs = outputs;
	}

	/**
	 * Forces the cached dependency set, dependent jobs and version to be computed now.
	 */
	@Override
	public final void release() {
		collectDependencies();
		getDependentJobs();
		getVersion();
	}

	/** Is this job instant to build? */
	@Override
	public final boolean isInstant() {
		return getCategory().isCompatible();
	}

	/**
	 * selfReferenced marks a calculation in progress, so a dependency chain that leads back here
	 * throws instead of recursing forever.
	 */
	public final Long getVersion() {
		if (version == null) {
			try {
				BuildJob self = this;
				if (self.selfReferenced)
					throw new BuildException("Error: "+self+" is self-referenced");
				self.selfReferenced = true;
				long hash = 0;
				Logger2 out = Logger2.getInstance();
				boolean verbose = out.isVerboseVersions();
				try {
					if (verbose)
						out.print("[Version] Calculating "+self);
					// Starts from the command checksum and mixes in the tool-set size only when it
					// is non-zero.
					hash = self.commands.checksum();
					if (verbose)
						out.print("[Version] = <commands>: "+Long.toHexString(hash));

					long toolSize = self.getCategory().getSize();
					if (toolSize != 0) {
						hash = Crc64.updateLong(hash, toolSize);
						if (verbose) {
							out.print("[Version] = += <tool-set files> "+Long.toHexString(toolSize)+" = "+Long.toHexString(hash));
						}
					}
					Iterator inputs = self.collectDependencies().iterator();
					while (inputs.hasNext()) {
						final Resource res = (Resource) inputs.next();
						long val;
						// Unbuilt resources contribute their count and must exist; resources built
						// by a job with the same owner contribute that job's version, recursively;
						// others contribute their count.
						BuildJob job = res.getJob();
						if (job == null) {
							if (res.isPresent()) {
								val = res.getCount();
							}
							else {
								throw new BuildException("Tried to get checksum of "+res.getFullName()+", which does not exist");
							}
						}
						else if (job.getOwner() == self.owner) {
							val = job.getVersion();
						}
						else
							val = res.getCount();
								
						// Each step mixes hash+1 with the value, folding dependencies in the
						// sorted order of collectDependencies.
						hash = Crc64.updateLong(hash+1, val);
						if (verbose)
							out.print("[Version] += "+res+": "+Long.toHexString(val)+", "+Long.toHexString(hash));
					}
					self.version = Long.valueOf(hash);
					if (verbose)
						out.print("[Version] "+self+" = "+Long.toHexString(self.version.longValue())+"\n");
				}
				catch (BuildException ex) {
					throw new BuildException(ex.getMessage()+"\n... whilst calculating version of "+self);
				}
				self.selfReferenced = false;
			}
			catch (BuildException ex) {
				throw new WrappedBuildException("Error calculating version of "+this, ex);
			}
		}
		return version;
	}

	public final BuildTool getToolSet() {
		return toolSet;
	}

	/**
	 * Calls invalidate, clears each output's stored value and resets every linked job's state so
	 * they are reconsidered.
	 */
	synchronized private void getProject() {
		invalidate();
		for (int index = 0; index < outputs.size(); ++index) {
			getOutput(index).clearValue();
		}
		Iterator iter = linkedJobs.iterator();
		while (iter.hasNext()) {
			Job next = (Job)iter.next();
			next.clearState();
		}
	}

	public final NamedValue2 getOutput(int i) {
		return (NamedValue2) outputs.get(i);
	}
	
	@Override
	public String toString() {
		return label;
	}

	@Override
	public final synchronized void finish() {
		getTargetTypes();
		invalidate();
	}

	/** Delete all types of output file that this rule produces */
	private void getTargetTypes() {
		for (int index = 0; index < outputs.size(); ++index) {
			Resource res = getOutput(index).getValue();
			Logger2.getInstance().verbose("Deleting "+res);
			res.delete();
		}
	}

	public final int getOutputCount() {
		return outputs.size();
	}

	private boolean isOutput(Resource resource) {
		Iterator it = outputs.iterator();
		while (it.hasNext()) {
			NamedValue2 out = (NamedValue2) it.next();
			if (out.getValue() == resource)
				return true;
		}
		return false;
	}

	public String getEnvironment() {
		return environment;
	}	

	/**
	 * Allows a chain of up to 100 producing jobs.
	 */
	@Override
	public final SortedArraySet getDependentJobs() {
		computeRequiredJobs(100);

		return dependentJobs;
	}
	
	/**
	 * Computes the jobs that this job depends on, down to the given depth.
	 */
	@SneakyThrows
	private SortedArraySet computeRequiredJobs(int maxDepth) {
		// Computed once; the result is every job producing a dependency plus, transitively, the
		// jobs those need.
		synchronized (Job.class) {
			if (dependentJobs == null) {
				Set results = new HashSet();
				Iterator inputs = collectDependencies().iterator();
				while (inputs.hasNext()) {
					Resource x = (Resource) inputs.next();
					try {
						BuildJob job = x.getJob();
						if (job != null) {
							// A job building one of its own dependencies is reported with the
							// resource that caused it.
							if (job == this)
								throw new BuildException(this+" is self referenced (requires "+x+", which it also builds)");
							collectJobs(job, results, maxDepth);
						}	
					}
					catch (BuildException ex) {
						throw new BuildException(ex+"\n ... calculating jobs required for "+x+"\n ... whilst calculating dependent jobs of "+this);	
					}
				}					
				dependentJobs = new SortedArraySet(Job.class, results);
				if (extraDependents != null)
					dependentJobs.addIfAbsent(extraDependents);
			}
		}
		return dependentJobs;
	}	

	@Override
	public final SortedArraySet getDependeeJobs() {
		synchronized (Job.class) {
			// Only direct producers of this job's dependencies are listed, not their own
			// producers.
			if (dependeeJobs == null) {
				dependeeJobs = new SortedArraySet(Job.class);
				Iterator inputs = collectDependencies().iterator();
				while (inputs.hasNext()) {
					Resource x = (Resource) inputs.next();
					BuildJob job = x.getJob();
					if (job != null)
						dependeeJobs.insert(job);
				}					
			}
		}
		return dependeeJobs;
	}
	
	@SneakyThrows
	private void collectJobs(BuildJob job, Set results, int maxDepth) {
		// The depth shrinks by one per level and is handed to the nested computeRequiredJobs;
		// reaching zero on entry throws.
		if (maxDepth-- == 0)
			throw new BuildException("Max job depth exceeded");
		// Jobs already collected are not revisited, so shared producers are walked once.
		if (results.contains(job))
			return;
		results.add(job);
		Set jobDeps = job.computeRequiredJobs(maxDepth);
		Iterator iter = jobDeps.iterator();				
		while (iter.hasNext()) {
			collectJobs((BuildJob)iter.next(), results, maxDepth);
		}		
	}	
	
	/** Delete files which are no longer required */
	public final int deleteStale(Set folders) {
		// Outputs of an exported root target are kept and zero is returned.
		if (root && config != null && config.isExport())
			return 0;
		int count = 0;
		for (int i = 0; i < getOutputCount(); ++i) {
			// Only set outputs are deleted and counted, but every output's folder, its text up to
			// the last '/', is added to folders.
			if (getOutput(i).isSet()) {
				Logger2.getInstance().verbose("Deleting "+getOutput(i).getValueText());
				getOutput(i).delete();
				++count;
			}
			String out = getOutput(i).getValueText();
			folders.add(out.substring(0, out.lastIndexOf('/')));
		}	
		// Present database files of every tool database spec are deleted and counted too.
		if (toolSet != null) {
			Iterator it = toolSet.getDatabases().iterator();
			while (it.hasNext()) {
				DatabaseSpec spec = (DatabaseSpec) it.next();
				Resource[] files = spec.getDatabases();
				for (int index = 0; index < files.length; ++index) {
					Resource file = files[index];
					if (file.isPresent()) {
						Logger2.getInstance().verbose("Deleting "+file.getFullName());
						file.delete();
						++count;
					}
				}							
			}
		}
		// State is reset only for jobs that have inputs.
		if (inputs.size() > 0)
			getProject();
		return count;
	}

	public final boolean isSkipped() {
		return skipped;
	}
	
	public final boolean isRoot() {
		return root;
	}

	public final Target getConfig() {
		return config;
	}	
	
	@SneakyThrows
	public final long writeVersions(ServerConnection connection) {
		long size = 0;
		long version = getVersion();
		Iterator iter = outputs.iterator();
		while (iter.hasNext()) {
			NamedValue2 o = (NamedValue2)iter.next();
			try {
				connection.compress(o.getValue(), Long.valueOf(version));
			}
			catch (IOException ex) {
				throw new IOException(ex.getMessage()+
				" \twhilst putting "+o.getValue()+" version "+Long.toHexString(version));
			}
			size += o.getSize();
		}
		return size;
	}

	public final boolean restoreOutputs(BuildSession options, ServerConnection project) {
		Long version = getVersion();
		boolean ok = true;
		boolean found = false;
		// Stops at the first output missing on the server. Example: outputs [a, b] with only a
		// found gives found=true and ok=false, so the outputs are deleted rather than left half
		// restored.
		for (int i = 0; i < outputs.size(); ++i) {
			NamedValue2 o = (NamedValue2)outputs.get(i);
			if (project.exists(o.getValue(), version))
				found = true;
			else
				ok = false;
			if (!ok)
				break;
		}
		if (!ok) {
			if (found) {
				getTargetTypes();
			}
		}
		else {
			getProject();
			onPrepare(options.getProject());
		}
		return ok;
	}

	public final boolean checkOutputs(ServerConnection project) {
		Long version = getVersion();
		Iterator iter = outputs.iterator();
		while (iter.hasNext()) {
			// Stops at the first output the server cannot supply for this version.
			NamedValue2 o = (NamedValue2)iter.next();
			if (!project.decompress(o.getValue(), version))
				return false;
		}
		return true;
	}

	public final void clearSkipped(boolean readOnly) {
		skipped = false;
	}

	public final void writeCommands(PrintWriter out) {
		Iterator it = commands.iterator();
		while (it.hasNext()) {
			Tool command = (Tool)it.next();
			command.printCommand(out);
		}
	}

	@Override
	synchronized public final void onPrepare(Workspace proj) {
		Long version = getVersion();
		// Writes the version into each output's long value; a job with no outputs stores it in the
		// workspace under getEnvironmentHash, where needsBuild looks.
		if (!outputs.isEmpty()) {
			for (int i = 0; i < outputs.size(); ++i) {
				NamedValue2 nv = (NamedValue2)outputs.get(i);
				nv.setLongValue(version);
				if (Logger2.getInstance().isVerboseVersions())
					Logger2.getInstance().print("Set version of "+nv.getValueType()+" to "+Long.toHexString(version.longValue()));
			}
		}
		else {
			proj.setVersion(Long.valueOf(getEnvironmentHash()), version);
			if (Logger2.getInstance().isVerboseVersions())
				Logger2.getInstance().print("Set version of "+label+" to "+Long.toHexString(version.longValue()));
		}
	}

	public final boolean checkVersions(BuildSession options) {
		Long version = getVersion();
		// Forcing overwrites the workspace version of any output whose extra value is missing or
		// differs, then reports a match.
		if (options.getOptions().isForceVersionsMatch()) {
			for (int i = 0; i < outputs.size(); ++i) {
				NamedValue2 nv = (NamedValue2)outputs.get(i);
				Long extra = nv.getExtra();
				if (extra == null || !extra.equals(version))
					options.getProject().setVersion(nv.getLongValue(), version);
			}
			return true;
		}

		// Otherwise every output must be set and carry an extra value equal to the current
		// version.
		for (int i = 0; i < outputs.size(); ++i) {
			NamedValue2 nv = (NamedValue2)outputs.get(i);
			if (!nv.isSet()) {
				return false;
			}
			Long extra = nv.getExtra();
			if (extra == null) {
				if (Logger2.getInstance().getOptions().isVerboseVersions())
					Logger2.getInstance().print("Existing version of "+nv.getValueType()+" is unknown");
				return false;
			}
			if (!extra.equals(version)) {
				if (Logger2.getInstance().getOptions().isVerboseVersions())
					Logger2.getInstance().print("Existing version of "+nv.getValueType()+" differs: "+extra+" != "+version);
				return false;
			}
		}
		return true;
	}

	@Override
	public final void check(BuildSession options) throws BuildException {
		if (toolSet == null)
			return;
		// A tool that never distributes, or runs with distribution off, must be installed locally;
		// otherwise a valid non-local tool set that is not available is an error. Messages gain
		// the tool's file and line.
		try {
			if (getRemoteMode() == RemoteMode.Never)
				checkTool("\nand the tool is set to never distribute.");
			else if (!options.isRunning())
				checkTool("\nand distribution is disabled.");
			else if (toolSet.getOutput().isValid() && !getCategory().isLocal() && !toolSet.getOutput().isAvailable()) {
				throw new BuildException("The tool set '"+toolSet.getOutput()+
					"' needs checksums: "+toolSet.getOutput().getCompatibilityMessage());
			}
		}
		catch (BuildException ex) {
			throw new BuildException(ex.getMessage()+
				"\n... required for "+this+
				" (defined in "+toolSet.getFilename()+
				" line "+toolSet.getSourceLine()+
				")");
		}
	}

	private void checkTool(String msg) throws BuildException {
		if (!toolSet.getOutput().isCompatible())
			throw new BuildException("The tool set '"+toolSet.getOutput()+
			"' is not installed: "+toolSet.getOutput().getCompatibilityMessage()+msg);
	}

	public final List getOutputs() {
		return outputs;
	}

	public final List getInputs() {
		return inputs;
	}

	public final List getIncludedOutputs() {
		return includedOutputs;
	}

	@Override
	public String getDescription() {
		return (" for "+getContext().getRootDirectory());
	}
	
	@Override
	public final String getTitle() {
		if (toolSet != null)
			return toolSet.toString();
		else
			return label;	
	}

	public final String describe() {
		return workingDirectory;
	}

	public final String getName() {
		return workingDirectory;
	}

	public final void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	public final String describeVersion() {
		// Example output: "Required #1f; Current {a.o = #1f, b.o = ?}", where "?" marks an output
		// with no extra value.
		StringBuilder builder = new StringBuilder();
		builder.append("Required #"+Long.toHexString(getVersion())+"; Current {");
		for (int i = 0; i < outputs.size(); ++i) {
			if (i != 0)
				builder.append(", ");
			NamedValue2 output = (NamedValue2)outputs.get(i);
			Long val = output.getExtra();
			builder.append(output.getValue()+" = "+((val == null) ? "?" : ("#"+Long.toHexString(val.longValue()))));
		}
		builder.append("}");
		return builder.toString();
	}

	@Override
	public final String getSummary() {
		StringBuilder builder = new StringBuilder();
		// Joins the commands' text with newlines.
		Iterator iter = commands.iterator();
		while (iter.hasNext()) {
			Tool command = (Tool)iter.next();
			if (builder.length() > 1)
				builder.append("\n");
			builder.append(command.toString());
		}
		return builder.toString();
	}
	
	/** True if and only if this job has no inputs and no extra dependents */
	public final boolean hasNoInputs() {
		return inputs.isEmpty() && (extraDependents == null || extraDependents.isEmpty());
	}	

}
