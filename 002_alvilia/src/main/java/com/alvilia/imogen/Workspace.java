/*
 * Manages one build directory as a workspace: the constructor resolves the path and takes an
 * exclusive lock on a .lock file, and only then opens the persistent timestamp, reference,
 * checksum, version and output caches. saveWorkspace writes those caches back, and close releases
 * the lock and drops them. Files are stored as Resources keyed by normalized path and attached to
 * a tree of CompositeNode directories, built on demand from a root stored under the empty key.
 * Targets files are parsed once per file and configuration. The jobs registered through addJob are
 * split into preprocessing and ordinary lists, which pickTargets can narrow to the chosen targets,
 * while environments and per-target state resources are built lazily and cached.
 */
package com.alvilia.imogen;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.SortedArrayMap;
import com.alvilia.collect.SortedArraySet;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.BuildTimer;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.BuilderOptions;
import com.alvilia.imogen.builder.builtin.CommandRunner;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.jobs.JobList;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.solution.SolutionParser;
import com.alvilia.imogen.solution.VcProjectLoader;
import com.alvilia.imogen.exceptions.BuildException;
import com.alvilia.imogen.exceptions.WorkspaceException;
import com.alvilia.imogen.exceptions.WrappedBuildException;
import com.alvilia.imogen.functions.LiteralValue;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.macros.MacroExpander;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.HashedName;
import com.alvilia.imogen.utils.PersistentCache;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.RandomIds;
import com.alvilia.imogen.utils.Settings;
import com.alvilia.imogen.utils.WildcardFilter;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

/**
 * A workspace hosts the version, timestamp & reference caches, and has references to all the targets and the jobs
 * necessary to build them.
 */
public class Workspace implements Browsable {
	private String workspacePath;
	private File workspaceDir;
	private String configDir;
	
	/**
	 * Maps each path, by HashedName of its normalized form, to its Resource; getFile,
	 * getOrCreateFile, createFile and findFile all share it, so a path reached through them
	 * resolves to the same Resource.
	 */
	private HashMap filesByPath;
	/**
	 * Cache of MacroExpanders keyed by the concatenated string built in getEnvironment.
	 */
	private HashMap environments;
	
	/**
	 * Parsed Projects keyed by file name plus '|' plus the lowercased, slash-normalized
	 * configuration name.
	 */
	private HashMap targetsByKey;
	private JobList preprocessingJobs;
	/**
	 * Jobs with inputs; pickTargets may shrink this and the preprocessing list, while allJobs
	 * keeps every job added.
	 */
	private JobList jobs;
	private LinkedList allJobs;

	/**
	 * These caches are opened only after the lock is held, and are written back by saveWorkspace.
	 */
	public transient PersistentCache timestamps;
	private transient PersistentCache references;
	public transient PersistentCache checksums;
	private transient PersistentCache versions;
	private transient PersistentCache outputs;
	
	private long creationTime;
	private List files;
	
	private transient FileLock lock;
	private Map defines;
	private Map directories;
	private CompositeNode rootDirectory;
	/**
	 * Memoized file sets per RecursivePath; the map is also the monitor that collectFiles
	 * synchronizes on.
	 */
	private Map targetSets = new HashMap();
	private File jobsDir;
	/**
	 * State resources from getStateFile, keyed by config directory plus base name.
	 */
	private SortedArrayMap stateCache = new SortedArrayMap();

	/**
	 * Creates a workspace for the current directory
	 */
	public Workspace() {
		this(".");
	}

	/**
	 * Creates a workspace for the given directory
	 */
	public Workspace(String location) {
		this(location, false);
	}
	
	/**
	 * Creates a workspace for the given directory
	 * 
	 * @param waitForLock true if we should wait for the workspace to become free
	 */
	@SneakyThrows
	public Workspace(String location, boolean waitForLock) {
		creationTime = System.currentTimeMillis();
		long t2 = System.nanoTime();
		
		XmlProcessor.unlock();
		
		workspacePath = canonicalPath(location);
		configDir = ".imogen/";
		directories = new HashMap();
		// The root node under the empty key is what getDirectory falls back to for paths with no
		// parent segment.
		directories.put("", rootDirectory = new CompositeNode());
		
		try {
			workspaceDir = Platform.getHelper().openDirectory(workspacePath);
		} catch (IOException e) {
			throw new WorkspaceException("Cannot open " + workspacePath + ": " + e);
		}
		
		// Strips a trailing separator and dot, e.g. '/ws/.' becomes '/ws'.
		if (workspacePath.endsWith(File.separator + ".")) {
			workspacePath = workspacePath.substring(0, workspacePath.length() - 2);
		}

		filesByPath = new HashMap();
		targetsByKey = new HashMap();
		files = new LinkedList();
		preprocessingJobs = new JobList("Preprocessing");
		jobs = new JobList("Jobs");
		allJobs = new LinkedList();
		defines = new HashMap();
		environments = new HashMap();
				
		// The lock is taken before any cache is opened, so a workspace that fails to lock throws
		// without loading any cache file.
		lockWorkspace(waitForLock);
		if (lock == null) { // couldn't lock file
			throw new WorkspaceException(location);
		}

		timestamps = new TimestampCache(this, workspaceDir, "timestamps", 1);
		references = new ReferencesCache(this, workspaceDir, "references", 1);
		checksums = new ChecksumCache(workspaceDir, "checksums", 1);
		versions = new VersionsCache(this, workspaceDir, "versions", 1);
		outputs = new StringListStorage(this, workspaceDir, "outputs", 0);
				
		// job metadata directory
		jobsDir = new File(workspaceDir, "jobs");

		// A failure to create the clean directory is printed and ignored, so construction still
		// succeeds.
		try {
			PathUtils.createDirectories(workspaceDir + File.separator + "clean");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		BuildTimer.getInstance().record("Loading Workspace", System.nanoTime() - t2);
	}

	/** Tidies up the location string */
	@SneakyThrows
	private static String canonicalPath(String location) {
		File s = new File(PathUtils.normalizePath(location));

		try {
			return s.getCanonicalPath();
		} catch (IOException e) {
			throw new WorkspaceException(e.toString());
		}
	}

	/**
	 * Leaves lock non-null on success and null if the deadline passes first; the constructor
	 * treats null as failure.
	 */
	private void lockWorkspace(boolean waitForLock) {
		lock = null;

		// wait for up to 10 minutes if asked to, otherwise for one second
		long t2 = System.currentTimeMillis();
		// Without waitForLock there is no sleep, so attempts repeat back to back until the
		// one-second deadline.
		long end = t2 + (waitForLock ? 600000 : 1000);
		boolean waitingMessage = false;

		do {
			FileChannel channel = null;
			try {
				File lockBase = new File(workspaceDir, ".lock");
				channel = new RandomAccessFile(lockBase, "rw").getChannel();
				// tryLock returns null when another process holds the lock, and throws
				// OverlappingFileLockException when this JVM already holds it.
				lock = channel.tryLock();
			} catch (IOException e) {
				/* ignore */
			} catch (OverlappingFileLockException ofle) {
				StreamUtils.closeQuietly(channel);
			}

			// A channel that yielded no lock is closed before the next attempt.
			if (lock == null) {
				StreamUtils.closeQuietly(channel);
			}

			if (lock == null && waitForLock) {
				if (!waitingMessage) {
					Logger.getInstance().warn("Waiting to lock workspace...");
					waitingMessage = true;
				}
				try {
					// Pauses three seconds between attempts; the deadline is checked only after
					// the pause, so the last wait may run past it.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (lock == null && System.currentTimeMillis() < end);
	}

	/**
	 * Finds a file within the workspace
	 * @return the Resource or null if it isn't known to this workspace
	 */
	public final Resource getFile(String name) {
		// Looks up by normalized path only; unlike getOrCreateFile it never creates a Resource and
		// returns null for unknown paths.
		return (Resource) filesByPath.get(new HashedName(PathUtils.normalizePath(name)));
	}

	/**
	 * Finds or creates a file within the workspace
	 * @return the Resource
	 */
	public final Resource getOrCreateFile(String directory, String name) {
		// Names still containing '$' or '%' are rejected, so unexpanded variables never become
		// workspace files.
		if (directory.contains("$")) { // sanity check
			throw new WrappedBuildException("Illegal working directory '" + directory + "', probably unresolved variable");
		}

		if (name.contains("$")) {
			throw new WrappedBuildException("Illegal filename '" + name + "', probably unresolved variable");
		}

		if (name.contains("%")) {
			throw new WrappedBuildException("Illegal filename '" + name + "', probably unresolved env. var");
		}

		if (name.length() == 0) {
			throw new WrappedBuildException("Empty filename");
		}

		// A drive-letter name such as 'C:/x' (longer than three characters, with ':' second) is a
		// full specification, like a leading '/' or an empty or '/' directory; the directory is
		// then dropped and the name alone forms the key.
		boolean isDS = (name.length() > 3 && name.charAt(1) == ':');
		boolean fullSpec = name.charAt(0) == '/' || directory.equals("/")
				|| directory.equals("") || isDS;
		
		HashedName normalizedName;
		if (fullSpec) {
			normalizedName = new HashedName(PathUtils.normalizePath(name));
			directory = "";
		} else {
			// Otherwise the key is the normalized join, e.g. directory 'src' and name 'a.c' give
			// the key for 'src/a.c'.
			normalizedName = new HashedName(
					PathUtils.normalizePath(directory + '/' + name));
		}
		
		Resource file = (Resource) filesByPath.get(normalizedName);

		if (file == null) {
			// A new Resource is registered in the map and in its parent directory node, which
			// getDirectory creates along with any missing ancestors.
			file = new Resource(this, directory, name);
			filesByPath.put(normalizedName, file);
			
			// ensure parent directory exists
			getDirectory(PathUtils.directoryWithSlash(file.getFullName())).addChild(file);
		}
		
		return file;
	}

	/**
	 * Finds a file within the workspace
	 * @param project to find the file relative to
	 * @param name name of file
	 *
	 * @return the Resource
	 */
	public final Resource resolveFile(ProjectContext project, String name) {
		// The project's name serves as the directory that the name is resolved against.
		return getOrCreateFile(project.getName(), name);
	}

	/** Creates a new file within the workspace */
	public final Resource createFile(String path) {
		// The key is the path as given, not normalized, so getFile finds it only when the path
		// already equals its normalized form.
		Resource file = new Resource(this, PathUtils.directoryWithSlash(path), PathUtils.baseName(path));
		filesByPath.put(new HashedName(path), file);
		
		getDirectory(PathUtils.directoryWithSlash(path)).addChild(file);
		
		return file;
	}

	/** Returns all of the Resources in this workspace */
	public final Collection getFiles() {
		return Collections.unmodifiableCollection(filesByPath.values());
	}

	@SneakyThrows
	public final Project loadTargets(String file, String configurationName, Target debugTarget) {
		Workspace workspace = this;
		File filesFile = new File(workspace.workspacePath + File.separator + file);
		if (filesFile.isDirectory()) {
			String dirName = PathUtils.baseName(file);
			file = file + "/" + dirName + ".targets";
		}

		File filesFile2 = new File(workspacePath + '/' + file);
		if (!filesFile2.exists()) {
			throw new BuildException("File not found, " + file);
		}
		
		// E.g. 'app.sln' with configuration 'Debug\Win32' gives the key 'app.sln|debug/win32', so
		// case and slash direction don't create separate entries.
		String targetsFileKey = file + "|" + configurationName.toLowerCase().replace('\\', '/');
		Project project = (Project) targetsByKey.get(targetsFileKey);

		if (project == null) {
			try {
				Logger.getInstance().verbose("-- Parsing " + file + " --");

				// The loader is chosen by extension: .sln, then .vcproj, and otherwise the XML
				// targets format.
				if (file.endsWith(".sln")) {
					project = SolutionParser.parse(workspace, file, configurationName);
				} else if (file.endsWith(".vcproj")) {
					project = VcProjectLoader.load(workspace, file, configurationName, debugTarget);
				} else {
					project = XmlProcessor.parseFile(workspace, file, configurationName, debugTarget);
				}
				
				// Only successfully parsed projects are cached, so a failed parse is attempted
				// again on the next call.
				targetsByKey.put(targetsFileKey, project);
			} catch (LocatedException e) {
				throw new BuildException(e);
			} catch (CancellationException ce) {
				// Cancellation passes through unchanged instead of being wrapped as a
				// BuildException.
				throw ce;			
			}
		}
		
		return project;
	}

	public final void saveWorkspace() {
		// Writes all five caches back; saveVersions writes the versions cache alone.
		long t = System.nanoTime();
		checksums.save();
		references.save();
		timestamps.save();
		versions.save();
		outputs.save();
		
		BuildTimer.getInstance().record("Saving Workspace", System.nanoTime() - t);
	}

	public final void saveVersions() {
		versions.save();
	}
	
	public final void close() {
		try {
			// Closing the channel releases the file lock, so another process can take the
			// workspace.
			lock.channel().close();
		} catch (IOException e) {
		}
		lock = null;

		// Fields read by the other methods are nulled, so the workspace must not be used after
		// close.
		checksums = null;
		references = null;
		timestamps = null;
		versions = null;
		filesByPath = null;
		environments = null;
		targetsByKey = null;
		defines = null;
		allJobs = null;
	}

	public void browse(BuildSession session, Collection models) {
		models.add(new NamedCollection("All Jobs", allJobs));
		
		if (!preprocessingJobs.isEmpty()) {
			models.add(new NamedCollection("Preprocessing Jobs", preprocessingJobs.getJobs()));
		}

		models.add(new NamedCollection("Jobs", jobs.getJobs()));

		// The need-building, ready and not-ready views are added only once the preprocessing list
		// is empty.
		if (preprocessingJobs.isEmpty()) {
			models.add(new NamedCollection("Need Building", jobs.filter(session)));
			models.add(new NamedCollection("Ready To Build", jobs.filterByResult(session, true)));
			models.add(new NamedCollection("Not Ready To Build", jobs.filterByResult(session, false)));
		}
	}

	/** Returns true if the path supplied is contained in the directory tree below this workspace */
	public static boolean isInside(String fileName) {
		// E.g. '../x' and an absolute path both give false; only relative paths that don't start
		// with '..' after normalizing count as inside.
		fileName = PathUtils.normalizePath(fileName);
		boolean result = !fileName.startsWith("..") && PathUtils.isRelative(fileName);
		return result;
	}

	@Override
	public String toString() {
		return "Workspace '" + workspacePath + "'";
	}

	public final Long getVersion(Long key) {
		// Keys with no entry read as 0.
		return (Long) versions.get(key, 0L);
	}

	public final void setVersion(Long key, Long newVersion) {
		// Passes the same 0 default that getVersion reads with.
		versions.putChecked(key, 0L, newVersion);
	}

	public final void addFile(Resource target) {
		files.add(target);
	}

	public final List getFileList() {
		return files;
	}

	public final String getConfigDir() {
		return configDir;
	}
	
	public final Map getDefines() {
		return defines;
	}

	/**
	 * Replaces all defines with the option values wrapped as literals, then adds three built-in
	 * entries, which overwrite any option of the same name because they are put last.
	 */
	public final void configure(BuilderOptions options) {
		Map defines = options.getDefines();
		
		this.defines.clear();
		for (Iterator i = defines.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			this.defines.put((String) entry.getKey(), new LiteralValue((String) entry.getValue()));
		}

		// now define some more
		this.defines.put("imogen.version", new LiteralValue(ImogenProperties.VERSION));
		this.defines.put("client_ip", new HostAddressProvider(this));
		this.defines.put("imogen.version.win32", new Win32VersionValue(this));
		
		// set config
		configDir = options.getConfigDirPrefix();
	}

	/**
	 * Returns the node for a directory, creating it and any missing ancestors; e.g. 'a/b/c/' is
	 * trimmed to 'a/b/c', its parent is fetched recursively as 'a/b' and then 'a', and 'a' hangs
	 * off the root.
	 */
	public final CompositeNode getDirectory(String directory) {
		directory = PathUtils.normalizePath(directory);
		// trim off trailing '/'
		int length = directory.length();
		if (length > 0 && directory.charAt(length - 1) == '/') {
			directory = directory.substring(0, length - 1);
		}
		
		CompositeNode dir = (CompositeNode) directories.get(directory);
		if (dir == null) {
			// find the directory that contains this directory
			int lastslash;
			CompositeNode parentDir;
			// A slash at index 0, as in '/x', is not treated as a separator, so such paths attach
			// directly to the root.
			if ((lastslash = directory.lastIndexOf('/')) > 0) {
				parentDir = getDirectory(directory.substring(0, lastslash));
			} else {
				parentDir = rootDirectory;
			}
			
			directories.put(directory, dir = new CompositeNode(directory, parentDir));
		}
		
		return dir;
	}

	public final void addJob(BuildJob task) {
		// job has no inputs so must always run
		if (task.hasNoInputs()) {
			// Every job goes into allJobs; jobs without inputs go to the preprocessing list,
			// marked as needing a build with a reason, and the rest go to the ordinary list.
			allJobs.add(task);
			preprocessingJobs.add(task);
			task.markBuildRequired(true);
			
			task.setReason("Job has no inputs therefore must always be run");
		} else {
			allJobs.add(task);
			jobs.add(task);
		}
	}

	public final JobList getBuildJobs() {
		return jobs;
	}

	public final Collection getAllJobs() {
		return Collections.unmodifiableList(allJobs);
	}

	@SneakyThrows
	public final MacroExpander getEnvironment(String environmentVars, String configDirectory) {
		MacroExpander env = null;
		Workspace workspace = this;
		String prefix = workspace.workspacePath;
		
		// One trailing separator is removed, so the placeholder root below ends in exactly one
		// '/'.
		if (prefix.charAt(prefix.length() - 1) == File.separatorChar) {
			prefix = prefix.substring(0, prefix.length() - 1);
		}
		
		String environmentKey = environmentVars + configDirectory + prefix;

		// The lookup and fill happen under the CommandRunner class lock, so concurrent callers
		// with the same key share one expander.
		synchronized (CommandRunner.class) {
			env = (MacroExpander) environments.get(environmentKey);
			if (env == null) {
				env = new MacroExpander();

				// clone current environment
				for (Iterator i = System.getenv().keySet().iterator(); i.hasNext();) {
					String key = (String) i.next();
					// Process variable names are uppercased, as are keys from the variables text,
					// so both sets land under matching names.
					env.define(key.toUpperCase(), System.getenv(key));
				}

				// merge any variables specified by the environment
				String[] vars = environmentVars.split("\n");
				for (int j = 0; j < vars.length; j++) {
					String var = vars[j].trim();
					// skip empty lines
					if (var.length() > 0) {
						int equalsIndex = var.indexOf('=');
						if (equalsIndex == -1) {
							throw new LocatedException("Missing '=' whilst evaluating '" + var.trim() + "'");
						}
						
						String key = var.substring(0, equalsIndex).trim().toUpperCase();
						String value = var.substring(equalsIndex + 1);
						// Placeholders are filled with the workspace path plus '/', then macros
						// are expanded against the variables defined so far, so a line can refer
						// to earlier lines and to the process environment.
						value = PathUtils.substitutePlaceholders(value, prefix + "/");

						value = MacroExpander.expand(value, env).trim();
						
						// Keys starting with GENRAND32 or GENRAND64 get a fresh random hex value
						// in place of the one written.
						if (key.startsWith("GENRAND32")) {
							value = RandomIds.nextHexInt();
						} else if (key.startsWith("GENRAND64")) {
							value = RandomIds.nextHexLong();
						}
						
						env.define(key, value);
					}
				}

				// Relative PATH entries are resolved against the workspace path joined with the
				// config directory.
				String path = prefix + File.separator + configDirectory;

				// resolve system path
				String[] systemPath;
				String tmpPath;
				if ((tmpPath = env.lookup("PATH")) != null) {
					systemPath = tmpPath.split(File.pathSeparator);
	
					tmpPath = "";
					for (int i = 0; i < systemPath.length; i++) {
						systemPath[i] = PathUtils.resolvePath(path, systemPath[i]);
						// Each resolved entry loses one trailing separator; the entries are
						// rejoined with the platform path separator and stored back as PATH in
						// native form.
						if (systemPath[i].endsWith(File.separator)) {
							systemPath[i] = systemPath[i].substring(0, systemPath[i].length() - 1);
						}
						
						if (i != 0) {
							tmpPath += File.pathSeparator;
						}
						tmpPath += systemPath[i];
					}
					
					env.define("PATH", PathUtils.toNativeSeparators(tmpPath));
				} else {
					systemPath = new String[0];
				}
				
				// The search path is set even when PATH is absent, as an empty array.
				env.setSearchPath(systemPath);

				// cache environment
				environments.put(environmentKey, env);
			}
		}
		
		return env;
	}
	
	public final JobList getPreprocessingJobs() { 
		return preprocessingJobs;
	}

	/**
	 * Locates a file living directly in the given directory and returns a Resource for it. If no file is found, or
	 * if the file is outside the workspace, then null is returned.
	 */
	public final Resource findFile(String file) {
		// check for file outside of workspace
		if (file.startsWith("..")) {
			// Paths starting with '..' lie outside the workspace and never become Resources here.
			return null;
		}
		
		// check for file already known by the workspace
		Resource found = getFile(file);
		if (found != null) {
			return found;
		}

		// check if file exists on disk so we can re-create it
		String directory = PathUtils.directoryWithSlash(file);
		String fileName = PathUtils.baseName(file);
		// An unknown file is created only when its directory node reports it present on disk.
		if (getDirectory(directory).fileExists(fileName, this)) {
			Resource ds = createFile(file);
			return ds;
		}

		return null;
	}

	/**
	 * Returns the filesystem path of this workspace
	 */
	public final String getWorkspacePath() {
		return workspacePath;
	}

	/**
	 * @return the global references map.
	 */
	public final PersistentCache getReferences() {
		return references;
	}
	
	/**
	 * Asks the builder's window which targets to build, records them on the project, and keeps
	 * only the jobs needed for them.
	 */
	public final void pickTargets(Builder project) throws BuildException {
		Project project2 = project.getProject();
		List targets = project.getWindow().pickTargets(project2);
		
		if (targets.isEmpty()) {
			throw new BuildException("No targets picked");
		}
		
		// mark targets that we want to build
		project2.setTargets(targets);
		
		// remove extraneous targets
		Set targetJobs = new HashSet();		
		// The kept set holds each picked target's own job plus the jobs returned by its
		// getDependentJobs.
		for (Iterator j = targets.iterator(); j.hasNext();) {
			Target pt = (Target) j.next();
			BuildJob ptt = pt.getTask();
			targetJobs.add(ptt);
			
			for (Iterator i = ptt.getDependentJobs().iterator(); i.hasNext();) {
				BuildJob t2 = (BuildJob) i.next();
				targetJobs.add(t2);
			}
		}
		
		// we want to discard any jobs not directly involved with building
		// our selection of targets
		jobs.retainAll(targetJobs);
		// allJobs is left unchanged, so browse still lists every job under 'All Jobs'.
		preprocessingJobs.retainAll(targetJobs);
	}

	public final long getCreationTime() {
		return creationTime;
	}
	
	/**
	 * Deletes a file within the workspace. Files known to the workspace are refused with a message naming
	 * the jobs related to them.
	 * 
	 * @param path name of the file to be deleted
	 * @return false if the file exists and couldn't be deleted
	 */
	public final boolean deleteResource(String path) {
		// Any path known to the workspace makes this throw, with a message naming the job that
		// outputs it and every BuildJob whose inputs contain it.
		Resource resource = getFile(path);
		
		if (resource != null) {
			// workspace knows about this file, maybe it's a product of a job, maybe it's a source file
			StringBuilder msgBuf = new StringBuilder();
			msgBuf.append("Direct delete of resource " + path + "\n");
			if (resource.getJob() != null) {
				msgBuf.append("(An output of " + resource.getJob() + ")\n");
			}
			
			// find the jobs potentially requiring this input
			Set requiredByJobs = new TreeSet();
			for (Iterator i = allJobs.iterator(); i.hasNext();) {
				Job job = (Job) i.next();
				
				if (job instanceof BuildJob) {
					// Jobs whose getInputs throws are left out of the list.
					try {
						if (((BuildJob) job).getInputs().contains(resource)) {
							requiredByJobs.add(job);
						}
					} catch (BuildException be) {
						// only used for the error message
					}
				}
			}
			
			// list the jobs that may require this file
			for (Iterator i = requiredByJobs.iterator(); i.hasNext();) {
				Job job = (Job) i.next();
				msgBuf.append("(Required by " + job + ")\n");
			}
			
			throw new WrappedBuildException(msgBuf.toString());
		}

		File oldResource = new File(workspacePath + File.separator + path);
		// Unknown paths are deleted from disk; a missing file counts as success, and false is
		// returned only when delete fails.
		if (oldResource.exists() && !oldResource.delete()) {
			return false;
		}
		
		return true;
	}

	public final SortedArraySet getOutput(String jobName) {
		// The key is a CRC-64 of the job name with a fixed seed; setOutput uses the same seed, so
		// reads find what was written.
		Long key = Long.valueOf(Crc64.calculate(61453L, jobName));
		return (SortedArraySet) outputs.get(key, 0L);
	}

	public final void setOutput(String jobName, SortedArraySet outputHashes) {
		long key = Crc64.calculate(61453L, jobName);
		outputs.putChecked(key, 0L, outputHashes);
	}

	public final Collection getDirectories() {
		return directories.values();
	}

	public final void clearDirectory(String name) {
		// Deletes the tree on disk and empties its node, creating the node first if it didn't
		// exist.
		File directory = new File(workspacePath + File.separator + name);
		PathUtils.deleteRecursively(directory);
		CompositeNode dir = getDirectory(name);
		dir.clearChildren();
	}
	
	/**
	 * Each RecursivePath is searched once and its result reused for the workspace's lifetime, so
	 * later disk changes are not picked up; holding the targetSets monitor keeps concurrent
	 * callers from searching the same target twice.
	 */
	public final void collectFiles(RecursivePath target, Set files) {
		synchronized (targetSets) {
			Set fileSet = (Set) targetSets.get(target);
			if (fileSet == null) {
				fileSet = new HashSet();
				// The wildcard comes from the target's name and is matched against file names
				// only.
				searchFiles(fileSet, target.getPath(), new WildcardFilter(target.getName()), target.isRecursive());
				targetSets.put(target, fileSet);
			}
			files.addAll(fileSet);
		}
	}

	@SneakyThrows
	private void searchFiles(Set fileSet, String path, FilenameFilter fileNameFilter, boolean recursive2) {
		Workspace workspace = this;
		File workspaceDir = new File(workspace.workspacePath + "/" + path);
		File[] files = workspaceDir.listFiles();
		if (files == null) {
			throw new BuildException("Error searching " + workspaceDir + ": Directory not found");
		}			

		File[] arr$ = files;
		int len$ = files.length;
		for (int i$ = 0; i$ < len$; ++i$) {
			File file = arr$[i$];
			if (file.isDirectory()) {
				if (recursive2) {
					searchFiles(fileSet, path + "/" + file.getName(), fileNameFilter, recursive2);
				}
			} else if (fileNameFilter.accept(workspaceDir, file.getName())) {
				// Matched files are created with an empty directory, so the path is taken as a
				// full name from the workspace root.
				Resource sourceFile = getOrCreateFile("", path + "/" + file.getName());
				fileSet.add(sourceFile);
			}
		}
	}

	/** 
	 * Returns all of the target files parsed by this workspace.
	 */
	public final Collection getTargets() {
		return targetsByKey.values();
	}

	/**
	 * Returns the state resource for the given file, or null if the file isn't present
	 */
	public final Resource getStateFile(String rawName) {
		// Synchronized on the workspace, so repeated calls for a name return one cached state
		// resource.
		synchronized (this) {
			try {
				Resource targetFile = getOrCreateFile("", rawName);
				// Targets that aren't present get no state resource.
				if (!targetFile.isPresent()) {
					return null;
				}
				
				String fullName = PathUtils.baseName(rawName);
				
				// subdirectory per target
				String configDirectory = ".imogen/" + rawName.hashCode() + '/';
				
				// E.g. 'out/app.exe' gets the key '.imogen/' plus the raw name's hashCode plus
				// '/app.exe'.
				String archivedStateKey = configDirectory + fullName;
				DelegatingResource state = (DelegatingResource) stateCache.lookup(archivedStateKey);
				
				if (state == null) {
					state = new DelegatingResource(this, this, targetFile,
							configDirectory + fullName);
					stateCache.putValue(archivedStateKey, state);
				}
				
				return state;
			} catch (BuildException e) {
				// BuildException is rethrown wrapped, since this method declares no checked
				// exceptions.
				throw new WrappedBuildException(e);
			}
		}
	}
	
	/** Records the version of the builder used by the job and other metadata */
	public final void saveMetadata(BuildJob job, String version) {
		// save records into metadata area (jobs directory)
		Settings settings = new Settings();
		// The descriptor is serialized once with newline separators and written to a metadata file
		// for each output.
		settings.put("built-by", version);
		settings.put("date", new Date().toString());
		settings.put("commands", job.commands.toString());
		settings.setLong("version", job.getVersion().longValue());
		
		String descriptor = settings.serialize('\n');

		for (Iterator i = job.getOutputs().iterator(); i.hasNext();) {
			NamedValue pair = (NamedValue) i.next();
			Resource e = (Resource) pair.getValue();
			
			writeMetadata(e, descriptor);
		}
	}
	
	/** Deletes the metadata associated with the job */
	public final void deleteMetadata(BuildJob job) {
		// Passing null makes writeMetadata delete each output's metadata file instead of writing
		// it.
		for (Iterator i = job.getOutputs().iterator(); i.hasNext();) {
			NamedValue pair = (NamedValue) i.next();
			Resource e = (Resource) pair.getValue();
			
			writeMetadata(e, null);
		}
	}

	/**
	 * Metadata lives under jobs/ as the key plus '.txt'; a resource whose isAbsolute is true is
	 * keyed by its full name, and any other goes under external/ with its encoded canonical path.
	 */
	private void writeMetadata(Resource e, String descriptor) {
		String jobKey;
		if (e.isAbsolute()) {
			jobKey = e.getFullName();
		} else {
			jobKey = "external/" + PathUtils.encodePath(e.getCanonicalPath());
		}

		File metadataFile = new File(jobsDir, jobKey + ".txt");
		
		// delete metadata if requested
		if (descriptor == null) {
			metadataFile.delete();
			return;
		}
		
		FileOutputStream os = null;
		try {
			// Parent directories are created first, since keys may contain subdirectories.
			PathUtils.createDirectories(PathUtils.directoryWithSlash(metadataFile.getAbsolutePath()));
			os = new FileOutputStream(metadataFile);
			os.write(descriptor.getBytes());
		} catch (IOException io) {
			// Write failures are logged and swallowed, so a build isn't stopped by missing
			// metadata.
			Logger.getInstance().warn("Failed to save job metadata: " + io);
			return;
		} finally {
			StreamUtils.closeQuietly(os);
		}
	}
}
