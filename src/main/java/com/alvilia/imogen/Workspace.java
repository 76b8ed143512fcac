package com.alvilia.imogen;

import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;
import com.alvilia.util.SortedArrayMap;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.BuildStatistics2;
import com.alvilia.imogen.builder.BuilderOptions;
import com.alvilia.imogen.builder.analysis.FileBrowserRoot;
import com.alvilia.imogen.builder.command.CommandLauncher;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.job2.JobGroup;
import com.alvilia.imogen.exec.Environment;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.MissingFileException;
import com.alvilia.imogen.error.WorkspaceLockedException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.HashedString;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.PersistentCache;
import com.alvilia.imogen.utils.RandomHex;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.utils.WildcardFilter;
import com.alvilia.imogen.eval.ConstantValue;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.ParserRegistry;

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
 * A workspace holds the {@link BuildFile}s, jobs and targets of a build. Unless
 * it is stateless, its state is persisted in a folder which the workspace locks,
 * so that only one instance of imogen uses that folder at any one time.
 */
public class Workspace implements Browsable {

	/**
     * {@link BuildFile} objects by full path 
     */
    private HashMap resourcesByPath;
    
    /**
     * Environment variable cache
     */
    private HashMap environmentCache;
    
    /**
     * Parsed {@link Target}s by file and configuration
     */
    private HashMap parsedByKey;
    
    /**
     * Jobs without inputs, run as a preprocessing stage
     */
    private JobGroup preprocessingJobs;
    
    /**
     * General jobs, waiting for their inputs to complete
     */
    private JobGroup jobQueue;
    
    /**
     * List of {@link BuildJob}s, so we can expand the graph and examine it at will
     */
    private LinkedList allJobs;
    
    /**
     * Stores timestamps of {@link BuildFile}s and {@link Job}s
     */
    public transient PersistentCache timestamps;
    
    /**
     * Maps {@link Job}, {@link BuildFile} and other references to each other
     */
    private transient PersistentCache references;
    
    /**
     * Stores checksums of {@link BuildFile}s and {@link Job}s
     */
    public transient PersistentCache checksums;
    
    /**
     * Stores the output version for {@link Job}s
     */
    private transient PersistentCache versions;

    /**
     * Stores build timing information about jobs
     */
    private transient PersistentCache jobTiming;

    /**
     * Output entries keyed by a CRC of the setting, null when stateless.
     */
    private transient PersistentCache outputs;

    /**
     * When we loaded this workspace
     */
    private long startTime;

    /**
     * {@link BuildFile}s registered through {@link #trackResource(BuildFile)}
     */
    private List jobs;

    /**
     * Lock
     */
    private transient FileLock workspaceLock;
    
    /**
     * The root folder, parent of all top level folders
     */
    private TargetGroup rootFolder;
    
    /**
     * Map of {@link TargetGroup}s by their path
     */
    private Map folders;
    
	/**
	 * The workspace directory
	 */
	private String dirPath;

	/**
	 * Folder holding the persisted workspace state
	 */
	private File stateDir;
	
	/**
	 * Folder for job metadata files
	 */
	private File jobMetadataDir;

    /**
     * {@link RecursivePath} objects -> result of latest search
     */
    private Map searchCache = new HashMap();

	/**
	 * The process environment with upper-cased names, shared by all workspaces.
	 */
	private static final Map environment;

	/**
	 *  Declared named variables
	 */
	private Map defines;
	
	/**
	 * Config directory prefix, '.imogen/' by default
	 */
	private String metadataDir;
	
	/**
	 * The current lock mode
	 */

	private ConcurrencyMode lockMode;

	/**
	 * Keys of the files currently being parsed, to detect cyclical references
	 */
	private BuildFileSet fastSet = new BuildFileSet(String.class);
    
    /**
     * Records job outputs. It is null when the workspace is stateless.
     */
    private EmitsDatabase emittedPojo;

    private boolean validate;

	/**
	 * Place environment in a map so we can do a case insensitive variable lookup
	 */

	static {
	    environment = new HashMap();

		// Keys are upper-cased so lookups ignore case. If two variables differ only in case, the
		// one iterated last wins.
		for (final Iterator iter = System.getenv().keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			environment.put(key.toUpperCase(), System.getenv(key));
		}
	}

	public Workspace() {
		// "." is canonicalized, so the workspace is the current directory.
		this (".");
	}
	public Workspace(final String dirPath) {
	    this(dirPath, ConcurrencyMode.Exclusive);
	}
    public Workspace(final String dirPath, final ConcurrencyMode mode) {
        // Checked exceptions propagate undeclared
        try {
            startTime = System.currentTimeMillis();

            // The monotonic clock measures load time, while startTime keeps wall-clock time.
            long from_ns = System.nanoTime();

            this.lockMode = mode;
            this.dirPath = canonicalize(dirPath);
            metadataDir = ".imogen/";
            folders = new HashMap();

            rootFolder = new TargetGroup();
            folders.put("", rootFolder);
            this.stateDir = Platform.getPlatformInfo().getMetadataFile(this.dirPath);
            // Strip a trailing separator followed by '.'
            if (this.dirPath.endsWith(File.separator + ".")) {
                this.dirPath = this.dirPath.substring(0, this.dirPath.length() - 2);
            }

            resourcesByPath = new HashMap();
            parsedByKey = new HashMap();
            jobs = new LinkedList();
            preprocessingJobs = new JobGroup("Preprocessing");
            jobQueue = new JobGroup("Jobs");
            allJobs = new LinkedList();
            defines = new HashMap();
            environmentCache = new HashMap();

            // A stateless workspace takes no lock and keeps no caches, so those fields stay null.
            if (mode != ConcurrencyMode.Stateless) {
                lockWorkspace(mode);
                // lockWorkspace leaves workspaceLock null once its retry window runs out.
                if (workspaceLock == null) {
                    throw new WorkspaceLockedException(dirPath);
                }
                timestamps = new LongCounterCache(this, stateDir, "timestamps", 2);
                jobTiming = new TimestampCache(this, stateDir, "jobtiming", 1);
                references = new ProcessCache(this, stateDir, "references", 1);
                checksums = new NumberCache(stateDir, "checksums", 1);
                versions = new ValueCache(this, stateDir, "versions", 1);
                outputs = new StringListCache(this, stateDir, "outputs", 0);
                jobMetadataDir = new File(stateDir, "jobs");
                emittedPojo = new EmitsDatabase(new File(stateDir, "emitted.pojo"));
                emittedPojo.load();

                try {
                    final String cleanfile = stateDir + File.separator + "clean";
                    // Failing to create the "clean" folder is only printed, and loading carries
                    // on.
                    FileUtil.createDirectory(cleanfile);
                }
                catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            BuildStatistics2.getInstance().recordTime("Loading Workspace", System.nanoTime() - from_ns);
        }
        catch (final Throwable t) {
            // The original throwable is rethrown as it is, without wrapping.
            throw sneakyThrow(t);
        }
	}

	/**
	 * Get a canonical path absolute path
	 * @param path
	 */
    private static String canonicalize(final String path) {
    	final File file = new File(FileUtil.normalize(path));
    	try {
            return file.getCanonicalPath();
        }
        catch (final IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
    
    /**
     * Attempt to lock the workspace directory for exclusive access
     */
    private void lockWorkspace(final ConcurrencyMode mode) {
        FileChannel fc;
        
        workspaceLock = null;
        boolean logged = false;
        // A cooperative workspace keeps retrying for up to 600000 ms, sleeping 3 seconds between
        // attempts. Other modes retry without sleeping for 1000 ms only.
        final long endTime = System.currentTimeMillis() + ((mode == ConcurrencyMode.Cooperative) ? 600000 : 1000);
        do {
            fc = null;
            try {
                final File lf = new File(stateDir, ".lock");
                final RandomAccessFile rf = new RandomAccessFile(lf, "rw");
                fc = rf.getChannel();
                // tryLock returns null while another process holds the lock. If this JVM already
                // holds it, it throws OverlappingFileLockException instead.
                workspaceLock = fc.tryLock();
                if (workspaceLock == null) {
                    IoUtils.closeQuietly(fc);
                }
            }
            catch (final IOException e) {
                IoUtils.closeQuietly(fc);
                throw sneakyThrow(e);
            } catch (final OverlappingFileLockException ofe) {
                IoUtils.closeQuietly(fc);
            }
            if (workspaceLock == null) {
                if (mode == ConcurrencyMode.Cooperative) {
                    if (!logged) {
                        Logger2.getInstance().warn("Waiting to lock workspace...");
                        logged = true;
                    }
                    try {                   
                        Thread.sleep(3000);
                    }
                    catch (final InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        } while (workspaceLock == null && System.currentTimeMillis() < endTime);
    }

    /**
     * Looks up a resource already known to the workspace
     * @param filename  
     */
	public final BuildFile getResource(final String filename) {
        // Keys are normalized full paths, so the lookup matches names that addResource stored in
        // the same normalized form.
        return (BuildFile)resourcesByPath.get(new HashedString(FileUtil.normalize(filename)));
    }
    
    /**
     * Creates a resource in the graph.
     * 
     * @param workingDir  The directory of the building process
     * @param relName     The relative path for the new resource
     * @return the resource. A new one is created if needed.
     */
    public final BuildFile addResource(String workingDir, String relName) {
    	// A '$' left in the working directory would produce a bogus key, so it is rejected before
    	// any path is built.
    	if (workingDir.contains("$")) {
    		throw new BuildException("Illegal working directory '" + workingDir + "', probably unresolved variable");
    	}
        if (relName.length() == 0) {
            throw new BuildException("Empty filename");
        }
    	String fullName;
    	BuildFile bf;
    	// The name is taken as relative unless it starts with '/', the working directory is "/" or
    	// empty, or it is longer than three characters with ':' second, as in "C:/a". For example,
    	// "src" plus "a.c" gives "src/a.c".
    	final boolean isRelative = relName.charAt(0) != '/' && !workingDir.equals("/") && !workingDir.equals("") && (relName.length() <= 3 || relName.charAt(1) != ':');
    	
        if (isRelative) {
        	fullName = FileUtil.normalize(workingDir + '/' + relName);
        }
        else {
            // Absolute names keep no working directory, so the BuildFile holds the name as given.
            workingDir = "";
            fullName = FileUtil.normalize(relName);
        }

        final HashedString key = new HashedString(fullName);
    	
        bf = (BuildFile) resourcesByPath.get(key);
    	if (bf == null) {
            bf = new BuildFile(this, workingDir, relName);
            // A '$' or '%' in the name is allowed only when the file exists on disk.
            if (relName.contains("$") && !bf.exists()) {
                throw new BuildException("Illegal filename '" + relName + "', probably unresolved variable");
            }
            if (relName.contains("%") && !bf.exists()) {
                throw new BuildException("Illegal filename '" + relName + "', probably unresolved env. var");
            }
            resourcesByPath.put(key, bf);
            
            final String dir = FileUtil.directoryWithSlash(bf.getFullPath());
            // Every new resource is also listed in its folder's group. getFolder throws for paths
            // outside the workspace.
            final TargetGroup ug = this.getFolder(dir);
            ug.addJob(bf);

    	}

    	return bf;
    }
    
    /**
     * Creates a resource relative to the working directory of the specified context
     * 
     * @param context
     * @param relName
     */
    public final BuildFile addResourceAt(final BuildContext context, final String relName) {
        return addResource(context.getWorkingDir(), relName);
    }

    public final BuildFile createResource(final String fileName) {
        try {
			final String fullName = FileUtil.directoryWithSlash(fileName);
			final BuildFile bf = new BuildFile(this, fullName, FileUtil.baseName(fileName));
            
            resourcesByPath.put(new HashedString(FileUtil.normalize(fileName)), bf);
            
            final String dirKey = FileUtil.directoryWithSlash(fileName);
            final TargetGroup group = getFolder(dirKey);
            group.addJob(bf);
            return bf; 
		}
		catch (final MissingFileException e) {
			throw new BuildException(e);
		}

    }
    
    public final Collection getResources() {
        return Collections.unmodifiableCollection(resourcesByPath.values());
    }

    /**
     * Parses a targets, solution or project file, caching the result by file and
     * configuration. A directory is read from its '&lt;name&gt;.targets' file.
     *
     * @param optional  return null instead of failing when the file is missing
     */
    public final Project loadTargets(final String fileName, final String config, final Target options) {
        try {
            return parseProject(fileName, config, options, false);
        }
        catch (final BuildRuleException e) {
            throw sneakyThrow(e);
        }
    }

    public final Project parseProject(String fileName, final String config, final Target options, final boolean optional) throws BuildRuleException {
        // Checked exceptions propagate undeclared
        try {
            final File dir = new File(dirPath + File.separator + fileName);
            // A directory is read from its own targets file, e.g. "libs/core" becomes
            // "libs/core/core.targets".
            if (dir.isDirectory()) {
                fileName = fileName + "/" + FileUtil.baseName(fileName) + ".targets";
            }
            final File file = new File(dirPath + '/' + fileName);
            // The existence check uses the name after any directory expansion.
            if (!file.exists()) {
                if (optional) {
                    return null;
                }
                throw new BuildRuleException("File not found, " + fileName);
            }
            // The key joins the file and the lower-cased config with '/' separators, e.g.
            // "game.sln|debug". On case-insensitive platforms the whole key is lower-cased, so
            // differently cased names share one parse.
            String key = fileName + "|" + config.toLowerCase().replace('\\', '/');
            if (!Platform.isNativeSupported()) {
                key = key.toLowerCase();
            }
            // The key stays in fastSet only while its parse runs. Seeing it again means the file
            // includes itself, directly or through another file.
            if (fastSet.contains(key)) {
                throw new BuildRuleException("Cyclical reference to " + fileName + ", " + config);
            }
            Project target = (Project) parsedByKey.get(key);
            if (target == null) {
                fastSet.add(key);
                try {
                    Logger2.getInstance().log("-- Parsing " + fileName + " --");
                    // The file extension selects the parser. Anything other than .sln or .vcproj
                    // is parsed as a document.
                    if (fileName.endsWith(".sln")) {
                        target = com.alvilia.imogen.solution.SolutionParser.parse(this, fileName, config);
                    }
                    else if (fileName.endsWith(".vcproj")) {
                        target = com.alvilia.imogen.solution.VcProjectLoader.loadProject(this, fileName, config, options);
                    }
                    else {
                        target = DocumentParser.parse(this, fileName, config, options);
                    }
                    parsedByKey.put(key, target);
                }
                catch (final LocatedException e) {
                    // Parse errors are reported as rule errors.
                    throw new BuildRuleException(e.getMessage());
                }
                catch (final CancellationException e) {
                    throw e;
                }
                finally {
                    // The key was added before parsing, so a failed remove means fastSet lost
                    // track of the parse in progress. A failed parse is not cached and will be
                    // retried on the next call.
                    if (!fastSet.remove(key)) {
                        throw new BuildException("FastSet borked!");
                    }
                }
            }
            return target;
        }
        catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Persists the workspace state, unless the workspace is stateless
     */
    public final void save() {
        // The caches exist only for a locked workspace, so saving is skipped when the workspace is
        // stateless.
        if (!isStateless()) {
            final long from_ns = System.nanoTime();
            checksums.save();
            references.save();
            timestamps.save();
            jobTiming.save();
            versions.save();
            outputs.save();
            emittedPojo.save();
            BuildStatistics2.getInstance().recordTime("Saving Workspace", System.nanoTime() - from_ns);
        }
    }

    public final void saveVersions() {
        // versions is null for a stateless workspace, so this needs a locked workspace.
        versions.save();
    }

    /**
     * Releases the workspace lock and drops the workspace state
     */
    public final void close() {
        ParserRegistry.reset();
        // Closing the channel releases the file lock. A stateless workspace holds no lock.
        if (lockMode != ConcurrencyMode.Stateless) {
            try {
                workspaceLock.channel().close();
            }
            catch (final IOException e) {
            }
            workspaceLock = null;
            checksums = null;
            references = null;
            timestamps = null;
            versions = null;
            resourcesByPath = null;
            environmentCache = null;
            parsedByKey = null;
            defines = null;
            allJobs = null;
        }
    }
    
    /**
	 * Convenience to find the version stamp of a {@link BuildJob}.
	 *
     * @param targetKey A crc of some value related to the job
     * @see #setVersion(Long, Long)
     */
    public final Long getVersion(final Long targetKey) {
        return (Long)versions.get(targetKey, 0L);
    }

    public final void setVersion(final Long targetKey, final Long version) {
        versions.set(targetKey, 0L, version);
    }

    /**
	 * Retrieves the stored timing for a particular target. The 
	 * target is uniquely identified by a crc key.
	 *
	 * @see #setTiming(Long, Long)
	 */
    public final Long getTiming(final Long targetKey) {
    	return (Long)jobTiming.get(targetKey, 0L);
    }

    public final void setTiming(final Long targetKey, final Long timeInMills) {
    	jobTiming.set(targetKey, 0L, timeInMills);
    }
    
    /**
     * Registers a {@link BuildFile} to be tracked by the workspace
     *
     * @param bf
     */
    public final void trackResource(final BuildFile bf) {
        jobs.add(bf);
    }

    public final List getTrackedResources() {
        return jobs;
    }
    
	public final String getMetadataDir() {
    	return metadataDir;
    }

	public final Map getDefines() {
        return defines;
	}
	
	public final void applyOptions(final BuilderOptions options) {
	    final Map newDefines = options.getDefines();
        
        // The previous defines are cleared first. The built-in names below are put after the
        // user's values, so they override user defines with the same name.
        defines.clear();
        for (final Iterator iter = newDefines.entrySet().iterator(); iter.hasNext();) {
            final Map.Entry entry = (Map.Entry) iter.next();
            defines.put((String)entry.getKey(), new ConstantValue((String)entry.getValue()));
        }
        defines.put("imogen.version", new ConstantValue(BuildInfo.VERSION));
        defines.put("imogen.base_version", new ConstantValue(BuildInfo.BASE_VERSION));
        defines.put("imogen.copyright", new ConstantValue("(c) Example Studio 2004-8"));
        defines.put("client_ip", new HostAddressFunction(this));
        defines.put("imogen.version.win32", new NameTrimFunction(this));
        metadataDir = options.getConfigDirPrefix();
        validate = options.isValidate();
        manglePathNames = options.isManglePathNames();
	}
	
	/**
	 * Lookup a folder relative to the root folder
	 * @param path
	 */
	public final TargetGroup getFolder(String path) {
	    final String originalPath = path;
	    path = FileUtil.normalize(path);
		// Relative paths reaching above the workspace and absolute paths are both rejected.
		if (path.startsWith("..")) {
			throw new BuildException("Path outside workspace! = " + originalPath);
		}
		if (path.startsWith("/")) {
			// Absolute paths are illegal
			throw new BuildException("Path outside workspace! = " + originalPath);
		}
		
		int len;
		// A trailing slash is removed, so "a/b/" and "a/b" share one group.
		if ((len = path.length()) > 0 && path.charAt(len - 1) == '/') {
			path = path.substring(0, len - 1);
		}
		
		TargetGroup group = (TargetGroup) folders.get(path);
		if (group == null) {
			final int lastSlash = path.lastIndexOf('/');
			// Missing parents are created recursively. For "a/b/c", the groups "a" and "a/b" are
			// created first. A path without an inner slash hangs off the root, and the empty path
			// is the root registered in the constructor.
			final TargetGroup parent = (lastSlash > 0) ? getFolder(path.substring(0, lastSlash)) : rootFolder;
	        group = new TargetGroup(path, parent);
	        folders.put(path, group);
		}
        return group;
	}
	
	public final void addJob(final Job job) {
		if (job.getInputList().isEmpty()) {
			// Every job goes into allJobs. Jobs without inputs are queued as preprocessing, and
			// all other jobs go to the general queue.
			allJobs.add(job);
			preprocessingJobs.add(job);
			
			// Have to force it to build, as it'll never have any input files. It's a 
			// 'preprocessing' step anyway since it has no inputs.
			job.forceBuild(true);
			job.setReason("Job has no inputs therefore must always be run");
		}
        else {
        	allJobs.add(job);
        	jobQueue.add(job);
        }
	}

    public final JobGroup getJobQueue() {
        return jobQueue;
    }
    
    public final Collection getJobs() {
        return Collections.unmodifiableList(allJobs);
    }
    
    public final boolean isValidate() {
        return validate;
    }
    
    /**
	 * Convert a context into an environment, blocks multiple concurrent access.
	 *  
	 * @param text
	 */
    public final Environment evaluateEnvironment(final String text, final String vsroot) {
        // Checked exceptions propagate undeclared
        try {
	    Environment env = null;
		
		String workingDir = dirPath;
		// This removes a trailing separator, e.g. "/work/" becomes "/work", so the paths joined
		// below have no doubled separator.
		if (workingDir.charAt(workingDir.length() - 1) == File.separatorChar) {
			workingDir = workingDir.substring(0, workingDir.length() - 1);
		}
		
        synchronized (CommandLauncher.class) {
            // A cached Environment is reused for the same text, vsroot and working directory, so
            // GENRAND values stay fixed for that key. The lock on CommandLauncher.class also
            // guards environmentCache.
            final String key = text + vsroot + workingDir;
            env = (Environment) environmentCache.get(key);
            if (env == null) {
                env = new Environment();
                
                // Copy global environment
                env.putAll(environment);
                
                // Apply the environment entries
                final String[] strs = text.split("\n");
                for (int i = 0; i < strs.length; i++) {
                    final String line = strs[i].trim();
                    if (line.length() > 0) {
                        final int sep = line.indexOf('=');
                        if (sep != -1) {
                            final String name = line.substring(0, sep).trim().toUpperCase();
                            final String value = line.substring(sep + 1);
                            
                            // Relative paths are expanded against the working directory, then
                            // references are expanded with the variables set so far. Each line can
                            // therefore use the lines above it.
                            final String substituted = FileUtil.substituteDirectory(value, workingDir + "/");
                            final String expanded = Environment.expandWith(substituted, env).trim();
                            String assigned;
                            // Names starting with GENRAND32 or GENRAND64 get a fresh random hex
                            // value, and the written value is ignored.
                            if (name.startsWith("GENRAND32")) {
                                assigned = RandomHex.nextIntHex();
                            }
                            else if (name.startsWith("GENRAND64")) {
                                assigned = RandomHex.nextLongHex();
                            }
                            else {
                                assigned = expanded;
                            }
                            env.setVariable(name, assigned);
                        }
                        else {
                            // Blank lines are skipped, but any other line must have the form
                            // NAME=value.
                            throw new LocatedException("Missing '=' whilst evaluating '" + line.trim() + "'");
                        }
                    }
                }
 
                // Set search paths
                final String searchPrefix = workingDir + File.separator + vsroot;
                final String path = env.getVariable("PATH");
                String[] searchPaths;
                if (path != null) {
                    String pathToUse;
                    // PATH may be written with ';' on every platform. On Unix, for example, "a;b"
                    // becomes "a:b" before splitting.
                    if (File.pathSeparatorChar != ';') {
                        pathToUse = path.replace(';', File.pathSeparatorChar);
                    }
                    else {
                        pathToUse = path;
                    }
                    searchPaths = pathToUse.split(File.pathSeparator);
                    String joinedPath = "";
                    for (int i = 0; i < searchPaths.length; i++) {
                        // Each entry is resolved against the working directory plus vsroot, and
                        // its trailing separator is removed before the entries are joined again.
                        searchPaths[i] = FileUtil.resolve(searchPrefix, searchPaths[i]);
                        if (searchPaths[i].endsWith(File.separator)) {
                            searchPaths[i] = searchPaths[i].substring(0, searchPaths[i].length() - 1);
                        }
                        if (i != 0) {
                            joinedPath += File.pathSeparator;
                        }
                        joinedPath += searchPaths[i];
                    }
                    env.setVariable("PATH", FileUtil.toNativeSeparators(joinedPath));
                }
                else {
                	// Without PATH, the environment has no search paths.
                	searchPaths = new String[0];
                }
                env.setSearchPaths(searchPaths); 
                
                environmentCache.put(key, env);
            }
        }
        return env;
        }
        catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public final JobGroup getPreprocessingJobs() {
        return preprocessingJobs;
    }
    
    /**
     * Finds a resource, creating it if its folder contains the file
     */
    public final BuildFile findResource(final String fullName) {
        // Match rules applied in #addResource(String, String)
        if (fullName.startsWith("..") || fullName.startsWith("/")) {
            // Absolute paths are illegal
            return null;
        }
        
        // Known about?
        final BuildFile bf = getResource(fullName);
        if (bf != null) {
        	return bf;
        }
        
        // If not, check the directory
        final String dirKey = FileUtil.directoryWithSlash(fullName);
        final TargetGroup di = getFolder(dirKey);
        String fileName = FileUtil.baseName(fullName);
        // An unknown file is registered only if its folder reports that it exists.
        if (di.containsFile(fileName, this)) {
            return createResource(fullName);
        }

        return null;
    }

    public final String getDirPath() {
        return dirPath;
    }

    /** Returns the filesystem path of this workspace. */
    public final String getWorkspacePath() {
        return getDirPath();
    }

    /** Finds or creates a file relative to the working directory of the given context. */
    public final BuildFile resolveFile(final BuildContext context, final String name) {
        return addResourceAt(context, name);
    }

    /** Finds or creates a file within the workspace. */
    public final BuildFile getOrCreateFile(final String directory, final String name) {
        return addResource(directory, name);
    }

    /** Finds a file already known to the workspace, or null. */
    public final BuildFile getFile(final String name) {
        return getResource(name);
    }

    public final BuildFile findFile(final String file) {
        return findResource(file);
    }

    public final BuildFile createFile(final String path) {
        return createResource(path);
    }

    /** Returns all of the files in this workspace. */
    public final Collection getFiles() {
        return getResources();
    }

    public final List getFileList() {
        return getTrackedResources();
    }

    public final JobGroup getBuildJobs() {
        return getJobQueue();
    }
    
    /**
     * @return null if this workspace is running lock-free
     */
    public final PersistentCache getReferences() {
        return references;
    }

    public final long getStartTime() {
        return startTime;
    }
	/**
	 * Deletes a file that is not part of the graph. Throws if the resource is
	 * known to the workspace, listing the jobs involved.
	 */
    public final boolean deleteResource(final String relativeName) {
        final BuildFile bf = getResource(relativeName);
        // A file known to the graph cannot be deleted directly. The message names the job that
        // produces it and, sorted, the jobs that read it.
        if (bf != null) {
            final StringBuilder builder = new StringBuilder();
            builder.append("Direct delete of resource " + relativeName + "\n");
            if (bf.getJob() != null) {
                builder.append("(An output of " + bf.getJob() + ")\n");    
            }
            final Set requiredBy = new TreeSet();
            for (final Iterator iter = allJobs.iterator(); iter.hasNext();) {
                final BuildJob job = (BuildJob) iter.next();
                if (job instanceof Job) {
                    try {
                        if (((Job)job).getInputList().contains(bf)) {
                            requiredBy.add(job);
                        }
                    }
                    catch (final MissingFileException e) {
                    }
                }
            }
            for (final Iterator iter = requiredBy.iterator(); iter.hasNext();) {
                final BuildJob job = (BuildJob) iter.next();
                builder.append("(Required by " + job + ")\n");
            }
            throw new BuildException(builder.toString());
        }
        else {
            final File f = new File(dirPath + File.separator + relativeName);
            // A missing file counts as deleted. The method returns false only when the delete
            // itself fails.
            if (f.exists()) {
                if (!f.delete()) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Get the stored output entry for a setting
     */
    public final BuildFileSet getOutput(final String setting) {
    	// The key is the CRC-64 of the setting with the fixed seed 61453L, and setOutput must use
    	// the same seed to reach the same entry.
    	return (BuildFileSet)outputs.get(Long.valueOf(Crc64.updateCrc(61453L, setting)), 0L);
    }
    
    public final void setOutput(final String setting, final BuildFileSet path) {
        outputs.set(Crc64.updateCrc(61453L, setting), 0L, path);
    }
    
    public final Collection getAllResources() {
        return folders.values();
    }

	/**
	 * Deletes a folder on disk and clears the cached state of its group
	 * @param relPath  The relative path to the folder
	 */
    public final void clearFolder(final String relPath) {
        final File file = new File(dirPath + File.separator + relPath);
        // The group's cache is cleared after the disk delete so that it does not report files that
        // are gone.
        FileUtil.deleteRecursively(file);
        getFolder(relPath).clearCache();
    }
    
    /**
     * Find all of the matching files for the specified {@link RecursivePath}
     * @param searchPath
     * @param pathSet
     * @param skipCache
     * @param verbose
     */
    public final void search(final RecursivePath searchPath, final Set pathSet, final boolean skipCache, final boolean verbose) {
        Set fileSet;

        if (skipCache) {
            if (verbose) {
                Logger2.getInstance().log("Searching " + searchPath);
            }
            collectFiles(pathSet, searchPath.getPath(), new WildcardFilter(searchPath.getName()), 
                    searchPath.isRecurse(), verbose);
            return;
        }
        
        // If we have one already, use those results
        synchronized (searchCache) { 
            // Each RecursivePath is scanned once and reused for the life of the workspace. Holding
            // the lock makes concurrent callers wait for that scan.
            fileSet = (Set)searchCache.get(searchPath);
    
            if (fileSet == null) {
                if (verbose) {
                    Logger2.getInstance().log("Searching " + searchPath);
                }
                fileSet = new HashSet();
                collectFiles(fileSet, searchPath.getPath(), new WildcardFilter(searchPath.getName()), 
                        searchPath.isRecurse(), verbose);
                searchCache.put(searchPath, fileSet);
            }
            pathSet.addAll(fileSet);
        }
    }
    
    /**
     * 
     * @param results Collects the paths relative to the workspace
     */
    private void collectFiles(final Set results, final String folder, 
            final FilenameFilter filter, final boolean scanSubDirs, final boolean verbose) {
        // Checked exceptions propagate undeclared
        try {
        final File dir = new File(dirPath + "/" + folder);
        File[] files;

        final String prefix;
        // listFiles returns null when the folder is missing or cannot be read.
        if ((files = dir.listFiles()) == null) {
            throw new MissingFileException("Error searching " + dir + ": Directory not found");
        }
        // At the root the prefix is empty, so results do not start with '/'. For example, folder
        // "src" and file "a.c" give "src/a.c".
        if (folder.length() == 0) {
            prefix = folder;
        }
        else {
            prefix = folder + "/";
        }
        for (int i = 0; i < files.length; i++) {
            final File node = files[i];
            if (node.isDirectory()) {
                // Recurse, regardless of pattern since we might be matching 'Image**.zip'
                if (scanSubDirs) {
                    collectFiles(results, prefix + node.getName(), filter, scanSubDirs, verbose);
                }
            }
            else {
                // The filter applies only to files. Directories are always entered when
                // scanSubDirs is set.
                if (filter.accept(dir, node.getName())) {
                    final String fullPath = prefix + node.getName();
                    if (verbose) {
                        Logger2.getInstance().log("Found '" + fullPath + "'");
                    }
                    results.add(fullPath);
                }
            }
        }
        }
        catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public final Collection getAllResourcesValues() {
        return parsedByKey.values();
    }

    /**
     * AliasBuildFiles by dependency path, guarded by the lock on this workspace.
     */
    private SortedArrayMap lockedCache = new SortedArrayMap();

    /**
     * Get the dependency control file for the specified file. This file is not 
     * added to the workspace automatically, and has to be added if it is determined to 
     * be a dependency
     * @param filename
     */
    public final BuildFile getDependencyInfo(final String filename) {
        synchronized(this) {
            try {
                // The empty working directory makes addResource treat the filename as a full name.
                final BuildFile dependOf = this.addResource("", filename);
                
                // not an input (nothing to depend on ?)
                if (!dependOf.exists()) {
                    // A filename with no file on disk has no dependency info.
                    return null;
                }
                
                // To avoid name collisions make a directory depending on the hashcode of the filename.
                final String depPath = filename;
                final String fileName = FileUtil.baseName(filename);
                // String.hashCode may be negative, which gives a folder such as ".imogen/-1234/".
                final String dependDir = ".imogen/" + depPath.hashCode() + '/';
                
                final String dependName = dependDir + fileName;
                // The same filename always maps to one AliasBuildFile. Access is serialized by the
                // lock on this workspace.
                AliasBuildFile bf = (AliasBuildFile)lockedCache.get(dependName);
                if (bf == null) {
                    bf = new AliasBuildFile(this, this, dependOf, dependDir + fileName);
                    lockedCache.insertEntry(dependName, bf);
                }
                
                return bf;
            }
            catch (final MissingFileException e) {
                throw new BuildException(e);
            }
        }
    }
    
    public final void writeJobMetadata(final Job job, final String commitName) {
        final StringMap map = new StringMap();  
        map.put("built-by", commitName);
        map.put("date", new Date().toString());
        map.put("commands", job.commands.toString());
        map.putLong("version", job.getVersion().longValue());
        
        // The same text is written into the metadata file of every output.
        final String data = map.serialize('\n');
        
        // Write a metadata file for each output
        final List entries = job.getOutputList();
        for (final Iterator iter = entries.iterator(); iter.hasNext();) {
            final ConfigEntry ce = (ConfigEntry) iter.next();
            writeMetadataFile(ce.getSetting(), data);
        }
    }

    /**
     * Remove all build info about an entry
     *
     * @param job
     */
    public final void clearJobMetadata(final Job job) {
        final List entries = job.getOutputList();
        for (final Iterator iter = entries.iterator(); iter.hasNext();) {
            final ConfigEntry ce = (ConfigEntry) iter.next();
            writeMetadataFile(ce.getSetting(), null);
        }
    }

    /**
     * @param setting
     * @param data  null deletes the metadata file
     */
    private void writeMetadataFile(final BuildFile setting, final String data) {
        final String path;
        // Outputs inside the workspace mirror their path under the jobs folder. Other outputs go
        // under "external/" with a flattened name, and ".txt" is added in both cases.
        if (setting.isRelative()) {
            path = setting.getFullPath();
        }
        else {
            path = "external/" + FileUtil.encodeName(setting.getCanonicalPath());
        }
        
        final File outFile = new File(jobMetadataDir, path + ".txt");
        if (data == null) {
            outFile.delete();
            return;
        }
        FileOutputStream fos = null;
        try {
            final String parentPath = outFile.getAbsolutePath();
            final String parentDir = FileUtil.directoryWithSlash(parentPath);
            // Parent folders are created before the file is opened.
            FileUtil.createDirectory(parentDir);
            
            fos = new FileOutputStream(outFile);
            // The text is encoded with the platform default charset.
            fos.write(data.getBytes());
        }
        catch (final IOException e) {
            // Warn and ignore
            Logger2.getInstance().warn("Failed to save job metadata: " + e);
        }
        finally {
            IoUtils.closeQuietly(fos);
        }
    }
    
    /**
     * Invalidate a file, forcing any job that depends on it to rebuild
     * 
     */
    public final void invalidate(final BuildFile file) {
        try {
            // Look for job that depends on this particular file
            final Set affectedJobs = new HashSet(); 
            for (final Iterator iter = allJobs.iterator(); iter.hasNext();) {
                final Job job = (Job) iter.next();
                if (job.getInputList().contains(file)) {
                    collectDependents(job, affectedJobs);
                }
            }
            
            for (final Iterator iter = affectedJobs.iterator(); iter.hasNext();) {
                final Job job = (Job) iter.next();
                job.resetState();
            }
        }
        catch (final MissingFileException e) {
            throw new BuildException(e);
        }
	}
    
    /**
     * @param job
     * @param builder
     */
    private void collectDependents(final Job job, final Set builder) {
        // Set.add returns false for a job already collected, which stops the recursion on shared
        // dependents and on cycles.
        if (builder.add(job)) {
            for (final Iterator iter = allJobs.iterator(); iter.hasNext();) {
                final Job otherJob = (Job) iter.next();
                if (otherJob.getAllDependencies().contains(job)) {
                    collectDependents(otherJob, builder);
                }
            }
        }
    }

    private boolean manglePathNames;

    /**
     * Track output files of a job
     */
    public final void recordJob(final Job job) {
        // emittedPojo is null for a stateless workspace, so this needs a locked workspace.
        this.emittedPojo.update(job);
    }
    
    public final BuildFileSet getJobRecord(final Job job) {
        // A stateless workspace has no record of emitted outputs.
        if (emittedPojo == null) {
            return null;
        }
        return emittedPojo.lookup(job);
    }
    
    public final boolean isStateless() {
        return lockMode == ConcurrencyMode.Stateless;
    }
    
    public final boolean isManglePathNames() {
        return manglePathNames;
    }

    public void browse(final BuildManager buildManager, final Collection collection) {
        collection.add(new NodeCollection("All Jobs", allJobs));
        
        if (!preprocessingJobs.isEmpty()) {
            collection.add(new NodeCollection("Preprocessing Jobs", preprocessingJobs.getJobs()));
        }
        collection.add(new NodeCollection("Jobs", jobQueue.getJobs()));

        // Readiness views only once no preprocessing jobs remain
        if (preprocessingJobs.isEmpty()) {
            collection.add(new NodeCollection("Need Building", jobQueue.select(buildManager)));
            
            collection.add(new NodeCollection("Ready To Build", jobQueue.selectWhere(buildManager, true)));

            collection.add(new NodeCollection("Not Ready To Build", jobQueue.selectWhere(buildManager, false)));
        }
    }

    public final Browsable createBrowser() {
        return new FileBrowserRoot(this);
    }
    
    /**
     * Whether the folder, once normalized, lies inside the workspace
     */
    public static boolean isInsideWorkspace(final String folder) {
        final String path = FileUtil.normalize(folder);
        // The folder is inside the workspace only if, after normalizing, it neither starts with
        // ".." nor is absolute.
        if (path.startsWith("..") || !FileUtil.isRelative(path)) {
            return false;
        }
        
        return true;
    }

    @Override
    public String toString() {
        return "Workspace '" + this.dirPath + "'";
    }

    /**
     * Rethrows a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased at runtime, so the original checked exception is thrown unchanged.
        // Callers write "throw sneakyThrow(t)" so the compiler sees that the method ends there.
        throw (T) thrown;
    }
}
