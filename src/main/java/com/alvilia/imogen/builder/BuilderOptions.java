/*
 * Stores the builder's command settings as mutable fields with plain getters and setters, layered
 * on LoggingOptions. A few accessors derive or couple values: getWindow ORs three flags,
 * setExporttype switches export, setStateless forces ignoreVersions, getWorkspaceMode maps two
 * flags to a ConcurrencyMode, and getWorkerFinderOptions assembles a WorkerSettings from the
 * remote fields plus the global local flag. Most setters store what they are given; cache,
 * workspace, coordinators and the target list are normalised, split or copied first. Where one
 * setter writes another setter's field, the call that runs last decides the value.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.LoggingOptions;
import com.alvilia.imogen.ConcurrencyMode;
import com.alvilia.imogen.commands.Tristate;
import com.alvilia.imogen.exec.Priority;
import com.alvilia.imogen.unused.Placeholder;
import com.alvilia.imogen.builder.remote.WorkerSettings;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * General options for the Imogen builder
 */
public class BuilderOptions extends LoggingOptions {
	public void setWindow(boolean w) {
		window = w;
	}

	public boolean getWindow() {
		// The window counts as requested when it was set directly or when either analysis mode is
		// on, so setWindow(false) cannot hide it while analyse or analyseErrors is true.
		return window || analyse || analyseErrors;
	}

	public void setCache(String c) {
		// An empty string becomes null, so "no cache" has one form: setCache("") and
		// setCache(null) both make getCache return null.
		if (c != null && c.length() == 0) {
			c = null;
		}
		cache = c;
	}

	public String getCache() {
		return cache;
	}

	public void setManglePathnames(boolean m) {
		// Writes the same field as setManglePathNames; both spellings have the same effect.
		this.manglePathNames = m;
	}

	public void setAntLog(String l) {
		antLog = l;
	}

	public String getAntLog() {
		return antLog;
	}

	public void setRefreshCache(boolean c) {
		refreshCache = c;
	}

	public boolean isRefreshCache() {
		return refreshCache;
	}

	public void setFillCache(boolean b) {
		fillCache = b;
	}

	public boolean isFillCache() {
		return fillCache;
	}

	/**
	 * Generate a profile
	 */
	public void setProfile(boolean profile) {
		this.profile = profile;
	}

	public boolean isProfile() {
		return profile;
	}

	public void setAnalyse(boolean a) {
		analyse = a;
	}

	public void setExport(boolean b) {
		export = b;
	}

	public boolean isExport() {
		return export;
	}

	public String getExportDir() {
		return exportDir;
	}

	public void setExportDir(String exportDir) {
		this.exportDir = exportDir;
	}

	private String exportDir;

	public void setExporttype(String exporttype) {
		// Call order with setExport matters: whichever runs last decides export, and passing null
		// here turns export off even after setExport(true).
		this.exporttype = exporttype;
		// Naming an export type is what puts the build in export mode.
		this.export = exporttype != null;
	}

	public String getExporttype() {
		return exporttype;
	}

	public Placeholder getExportOptions() {
		return exportOptions;
	}

	public void setExportOptions(Placeholder exportOptions) {
		this.exportOptions = exportOptions;
	}

	private Placeholder exportOptions;

	private String exporttype;

	public void setTargetList(ArrayList targets) {
		// The list is copied, so later changes to the caller's list do not reach the stored
		// targets; a null argument throws NullPointerException from the ArrayList constructor.
		targetList = new ArrayList(targets);
	}

	public ArrayList getTargetList() {
		// Returns the stored copy itself, so callers that modify it change these options directly.
		return targetList;
	}

	public void setAllconfigs(boolean b) {
		allconfigs = b;
	}

	public boolean getAllconfigs() {
		return allconfigs;
	}

	public void setExporteverything(boolean exporteverything) {
		this.exporteverything = exporteverything;
	}

	public boolean getExporteverything() {
		return exporteverything;
	}

	public void setBuildtarget(String tgt) {
		buildtarget = tgt;
	}

	public String getBuildtarget() {
		return buildtarget;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String s) {
		platform = s;
	}

	public String getRequestedTarget() {
		return requestedTarget;
	}

	public void setRequestedTarget(String s) {
		requestedTarget = s;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String s) {
		configuration = s;
	}

	public String getExportBuildType() {
		return exportBuildType;
	}

	public void setExportBuildType(String s) {
		exportBuildType = s;
	}

	public boolean isAnalyse() {
		return analyse;
	}

	public void setNoDistribute(boolean nd) {
		noDistribute = nd;
	}

	public boolean isNoDistribute() {
		return noDistribute;
	}

	public void setWiki(String format) {
		wiki = format;
	}

	public String getWiki() {
		return wiki;
	}

	public void setNumWorkers(int numWorkers) {
		// Replaces the default of one worker per available processor, which is taken when the
		// options object is created.
		this.numWorkers = numWorkers;
	}

	public int getNumWorkers() {
		return numWorkers;
	}

	public void setListVersions(String s) {
		listVersions = s;
	}

	public String getListVersions() {
		return listVersions;
	}

	public boolean isLogErrorsToWindow() {
		return logErrorsToWindow;
	}

	public void setLogErrorsToWindow(boolean logErrorsToWindow) {
		this.logErrorsToWindow = logErrorsToWindow;
	}

	public void setPreferRemote(boolean preferRemote) {
		this.preferRemote = preferRemote;
	}

	public boolean isPreferRemote() {
		return preferRemote;
	}

	public void setMaxRemote(int maxRemote) {
		this.maxRemote = maxRemote;
	}

	public int getMaxRemote() {
		return maxRemote;
	}

	public boolean isTestSlaves() {
		// Always false; no field backs this flag and no setter exists for it.
		return false;
	}

	public void setFixCase(boolean fixCase) {
		this.fixCase = fixCase;
	}

	public boolean isFixCase() {
		return fixCase;
	}

	public void setDetectCase(boolean detectCase) {
		this.detectCase = detectCase;
	}

	public boolean isDetectCase() {
		return detectCase;
	}

	public boolean getTime() {
		return time;
	}

	public void setTime(boolean time) {
		this.time = time;
	}

	public boolean isKeepWindowOpenWhenDone() {
		// Reads the same field that setKeepWindowOpen and getKeepWindowOpen use, so both setter
		// names control one flag.
		return this.keepWindowOpen;
	}

	public void setKeepWindowOpenWhenDone(boolean flag) {
		this.keepWindowOpen = flag;
	}

	public void setHelp(String s) {
		help = s;
	}

	public String getHelp() {
		return help;
	}

	public void setWorkspace(String w) {
		// The path is passed through FileUtil.normalize, then XmlLineList.unquote, and finally
		// every remaining double quote is removed, so no quote character survives in the stored
		// workspace.
		workspace = XmlLineList.unquote(FileUtil.normalize(w)).replace("\"", "");
	}

	public String getWorkspace() {
		return workspace;
	}

	public void setIgnoreFail(boolean ignoreFail) {
		this.ignoreFail = ignoreFail;
	}

	public boolean isIgnoreFail() {
		return ignoreFail;
	}

	public void setAutoRetry(boolean retry) {
		this.autoRetry = retry;
	}

	public boolean getAutoRetry() {
		return this.autoRetry;
	}

	public void setConfigDirPrefix(String s) {
		configDirPrefix = s;
	}

	public String getConfigDirPrefix() {
		return configDirPrefix;
	}

	public String getZipSrc() {
		return zipSrc;
	}

	public void setZipSrc(String zip) {
		this.zipSrc = zip;
	}

	public String getZipOut() {
		return zipOut;
	}

	public void setZipOut(String zipOut) {
		this.zipOut = zipOut;
	}

	public boolean isRemoteMetrics() {
		// Remote metrics are on exactly when a server name is set; setRemoteMetricsServer(null)
		// turns them off.
		return remoteMetricsServer != null;
	}

	public String getRemoteMetricsServer() {
		return remoteMetricsServer;
	}

	public void setRemoteMetricsServer(String server) {
		this.remoteMetricsServer = server;
	}

	public void setKeepWindowOpen(boolean keepWindowOpen) {
		this.keepWindowOpen = keepWindowOpen;
	}

	public boolean getKeepWindowOpen() {
		return keepWindowOpen;
	}

	public void setIgnoreVersions(boolean ignoreVersions) {
		this.ignoreVersions = ignoreVersions;
	}

	public boolean isIgnoreVersions() {
		return ignoreVersions;
	}

	public boolean isKeepJobResults() {
		return keepJobResults;
	}

	public void setKeepJobResult(boolean keepJobResult) {
		// Stores into keepJobResults, the field that isKeepJobResults reads.
		this.keepJobResults = keepJobResult;
	}

	public boolean isCheckCache() {
		return checkCache;
	}

	public void setCheckCache(boolean checkCache) {
		this.checkCache = checkCache;
	}

	public boolean isDeleteReadOnly() {
		return deleteReadOnly;
	}

	public void setDeleteReadOnly(boolean deleteReadOnly) {
		this.deleteReadOnly = deleteReadOnly;
	}

	public boolean isSkipReadOnly() {
		return skipReadOnly;
	}

	public void setSkipReadOnly(boolean skipReadOnly) {
		this.skipReadOnly = skipReadOnly;
	}

	public String getBuildScript() {
		return buildScript;
	}

	public void setBuildScript(String buildScript) {
		this.buildScript = buildScript;
	}

	public Map getDefines() {
		// Returns the live map; with no setter, defines are added by callers modifying this map
		// directly.
		return defines;
	}

	public boolean isDebugRemote() {
		return debugRemote;
	}

	public void setDebugRemote(boolean debugRemote) {
		this.debugRemote = debugRemote;
	}

	public boolean isStrictReferences() {
		return strictReferences;
	}

	public void setStrictReferences(boolean strict) {
		this.strictReferences = strict;
	}

	public void setJobLog(String s) {
		jobLog = s;
	}

	public String getJobLog() {
		return jobLog;
	}

	public boolean isCooperative() {
		return cooperative;
	}

	public void setCooperative(boolean b) {
		cooperative = b;
	}

	public boolean isIgnoreTimeStamps() {
		return ignoreTimeStamps;
	}

	public void setIgnoreTimeStamps(boolean ignoreTimeStamps) {
		this.ignoreTimeStamps = ignoreTimeStamps;
	}

	public boolean isVerboseReasons() {
		return verboseReasons;
	}

	public void setVerboseReasons(boolean verboseReasons) {
		this.verboseReasons = verboseReasons;
	}

	public boolean getStoreReferences() {
		return storeReferences;
	}

	public void setStoreReferences(boolean storeReferences) {
		this.storeReferences = storeReferences;
	}

	public boolean isAnalyseErrors() {
		return analyseErrors;
	}

	public void setAnalyseErrors(boolean analyseErrors) {
		this.analyseErrors = analyseErrors;
	}

	public void setWarnReferences(boolean warnReferences) {
		this.warnReferences = warnReferences;
	}

	public boolean isWarnReferences() {
		return warnReferences;
	}

	public boolean isVerboseSlaves() {
		return verboseSlaves;
	}

	public void setVerboseSlaves(boolean verboseSlaves) {
		this.verboseSlaves = verboseSlaves;
	}

	public boolean isVerboseCache() {
		return verboseCache;
	}

	public void setVerboseCache(boolean b) {
		this.verboseCache = b;
	}

	public boolean isCacheReadOnly() {
		return cacheReadOnly;
	}

	public void setCacheReadOnly(boolean b) {
		this.cacheReadOnly = b;
	}

	public void setPickTargets(boolean pickTargets) {
		this.pickTargets = pickTargets;
	}

	public boolean isPickTargets() {
		return pickTargets;
	}

	public void setStrictVariables(boolean b) {
		strictVariables = b;
	}

	public boolean isStrictVariables() {
		return strictVariables;
	}

	public void setForceVersionsMatch(boolean forceVersionsMatch) {
		this.forceVersionsMatch = forceVersionsMatch;
	}

	public boolean isForceVersionsMatch() {
		return forceVersionsMatch;
	}

	public void setEchoProgress(boolean echoProgress) {
		this.echoProgress = echoProgress;
	}

	public boolean isEchoProgress() {
		return echoProgress;
	}

	public int getMinimumFreeDiskSpaceMB() {
		return minimumFreeDiskSpaceMB;
	}

	public void setMinimumFreeDiskSpaceMB(int minimumFreeDiskSpaceMB) {
		this.minimumFreeDiskSpaceMB = minimumFreeDiskSpaceMB;
	}

	public void setDeleteZeroLength(boolean b) {
		this.deleteZeroLength = b;
	}

	public boolean isDeleteZeroLength() {
		return deleteZeroLength;
	}

	public void setAssetSummary(String s) {
		assetSummary = s;
	}

	public String getAssetSummary() {
		return assetSummary;
	}

	public boolean isKeepFailedOutputs() {
		return keepFailedOutputs;
	}

	public void setKeepFailedOutputs(boolean keep) {
		keepFailedOutputs = keep;
	}

	public boolean isPostClean() {
		return postClean;
	}

	public void setPostClean(boolean postClean) {
		this.postClean = postClean;
	}

	public void setClean(boolean cleanFirst) {
		this.clean = cleanFirst;
	}

	public boolean isClean() {
		return clean;
	}

	public void setSlaveExcuses(boolean slaveExcuses) {
		this.slaveExcuses = slaveExcuses;
	}

	public boolean isSlaveExcuses() {
		return this.slaveExcuses;
	}

	public WorkerSettings getWorkerFinderOptions() {
		// Builds a new WorkerSettings on every call, so changes made to the result do not feed
		// back into these options. The mapping is: maxRemote becomes the limit, verboseSlaves the
		// enabled flag, slaveExcuses the flag, together with the coordinator list, the
		// peer-to-peer setting and the team.
		WorkerSettings wfp = new WorkerSettings();
		wfp.setLimit(this.maxRemote);
		// This value is read from the GlobalOptions singleton at call time, not from this object.
		wfp.setAllowed(GlobalOptions.getInstance().isLocal());
		wfp.setEnabled(this.verboseSlaves);
		wfp.setFlag(this.slaveExcuses);
		wfp.setCoordinatorList(coordinators);
		wfp.setUseP2P(isPeerToPeer());
		wfp.setTeam(team);
		return wfp;
	}

	public Tristate getCheckSlave() {
		return checkSlave;
	}

	public void setCheckSlave(Tristate check) {
		this.checkSlave = check;
	}

	public boolean isDebugVersions() {
		return debugVersions;
	}

	public void setDebugVersions(boolean debugVersions) {
		this.debugVersions = debugVersions;
	}

	public boolean isStdinMonitor() {
		return stdinMonitor;
	}

	public void setStdinMonitor(boolean stdinMonitor) {
		this.stdinMonitor = stdinMonitor;
	}

	public void setCoordinators(String arg) { // todo use a space rather than a comma ?
		// The argument is split on commas only; for example "hostA,hostB" gives two entries, and
		// whitespace around names is kept. A null argument throws NullPointerException. The
		// previous list is replaced, not extended.
		coordinators = new XmlLineList(arg.split(","));
	}

	public XmlLineList getCoordinators() {
		return coordinators;
	}

	public void setPeerToPeer(boolean peerToPeer) {
		this.peerToPeer = peerToPeer;
	}

	public boolean isPeerToPeer() {
		return peerToPeer;
	}

	public void setSelectSource(String s) {
		selectSource = s;
	}

	public String getSelectSource() {
		return selectSource;
	}

	public boolean isStressTest() {
		return stressTest;
	}

	public void setStressTest(boolean stressTest) {
		this.stressTest = stressTest;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public String getTeam() {
		return team;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setStoreJobMetadata(boolean store) {
		storeJobMetadata = store;
	}

	public boolean isStoreJobMetadata() {
		return storeJobMetadata;
	}

	public boolean isReload() {
		return reload;
	}

	public void setReload(boolean reload) {
		this.reload = reload;
	}

	public void setReportRetries(boolean reportRetries) {
		this.reportRetries = reportRetries;
	}

	public boolean isReportRetries() {
		return reportRetries;
	}

	public void setStateless(boolean stateless) {
		this.stateless = stateless;
		// Enabling stateless also forces ignoreVersions on, but disabling it leaves ignoreVersions
		// unchanged; a later setIgnoreVersions(false) can still clear it.
		if (stateless) {
			this.ignoreVersions = true;
		}
	}

	public boolean isStateless() {
		return this.stateless;
	}

	public ConcurrencyMode getWorkspaceMode() {
		// Stateless takes precedence over cooperative: with both true the mode is Stateless, with
		// only cooperative true it is Cooperative, and with both false it is Exclusive.
		return this.stateless ? ConcurrencyMode.Stateless : (this.cooperative ? ConcurrencyMode.Cooperative : ConcurrencyMode.Exclusive);
	}


	/**
	 * Define the timeout to allow jobs to be idle in the dispatch queue, without any remote workers available to run the task.
	 *
	 * @return duration represented as a string.
	 */
	public String getStallTimeout() {
		// The duration is kept as the unparsed string; it defaults to "30m".
		return this.stallTimeout;
	}

	public void setStallTimeout(String stallTimeout) {
		this.stallTimeout = stallTimeout;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}


	public boolean isValidate() {
		return validate;
	}

	/**
	 * Derive job names and xml path names from the command line arguments.
	 */
	public boolean isManglePathNames() {
		return manglePathNames;
	}

	public void setManglePathNames(boolean manglePathNames) {
		this.manglePathNames = manglePathNames;
	}

	public void setProcessPriority(Priority processPriority) {
		this.processPriority = processPriority;
	}

	public Priority getProcessPriority() {
		return processPriority;
	}

	private boolean profile;
	private boolean export;
	private ArrayList targetList;
	private boolean allconfigs;
	private boolean exporteverything;
	private String exportBuildType;
	private boolean analyse;
	private boolean window;
	private boolean noDistribute;
	private String wiki;
	private String requestedTarget;
	private String buildtarget;
	private String platform;
	private String configuration;
	private boolean logErrorsToWindow;
	/**
	 * Taken when the object is created; on an eight-processor machine this starts at 8 until
	 * setNumWorkers changes it.
	 */
	private int numWorkers = Runtime.getRuntime().availableProcessors();
	private boolean preferRemote;
	/**
	 * Default cap on remote workers, passed to WorkerSettings as its limit.
	 */
	private int maxRemote = 12;
	private boolean ignoreFail;
	private String cache;
	private String workspace = ".";
	private boolean fixCase;
	private boolean detectCase;
	private boolean time;
	private String help;
	private String assetSummary;
	private String listVersions;

	private boolean keepWindowOpen;
	private boolean autoRetry;
	/**
	 * Default configuration directory prefix, including its trailing slash.
	 */
	private String configDirPrefix = ".imogen/";

	private String zipOut;
	private String zipSrc;

	private String antLog;
	private String remoteMetricsServer;
	private boolean ignoreVersions;
	private boolean keepJobResults;
	private boolean refreshCache;
	private boolean checkCache;
	private boolean deleteReadOnly;
	private boolean skipReadOnly;
	private String buildScript;
	private Map defines = new HashMap();
	private boolean debugRemote;
	private boolean strictReferences;
	private String jobLog;
	private boolean cooperative;
	private boolean ignoreTimeStamps;
	private boolean verboseReasons;
	private boolean storeReferences;
	private boolean analyseErrors;
	private boolean warnReferences;
	private boolean verboseSlaves;
	private boolean verboseCache;
	private boolean cacheReadOnly;
	private boolean pickTargets;
	private boolean fillCache;
	private String selectSource;
	/**
	 * Strict variable checking is on unless it is turned off.
	 */
	private boolean strictVariables = true;
	private boolean forceVersionsMatch;
	private boolean echoProgress;
	private int minimumFreeDiskSpaceMB = 512; // default to 0.5Gb
	private boolean deleteZeroLength;
	private boolean keepFailedOutputs;
	private boolean postClean;
	private boolean clean;
	// Slave discovery options
	private boolean slaveExcuses;
	/**
	 * The check defaults to Tristate.True, not to an unset state.
	 */
	private Tristate checkSlave = Tristate.True;
	private boolean debugVersions;
	private boolean stdinMonitor;
	/**
	 * Starts as an empty list; setCoordinators replaces it wholesale rather than adding to it.
	 */
	private XmlLineList coordinators = new XmlLineList();
	private boolean stressTest;
	/**
	 * Peer-to-peer is on by default and feeds setUseP2P in getWorkerFinderOptions.
	 */
	private boolean peerToPeer = true;
	private String team;
	private String timeout;
	private boolean storeJobMetadata;
	private boolean reload;
	private boolean reportRetries;
	private boolean stateless;
	private String stallTimeout = "30m";
	private boolean validate = !BuildInfo.HDK; // validation off for HDK stream builds

	/**
	 * On by default; either manglePathNames setter can turn it off.
	 */
	private boolean manglePathNames = true;
	/**
	 * By default the process priority is inherited.
	 */
	private Priority processPriority = Priority.Inherit;
	private boolean randomiseJobOrder;
	/**
	 * Stale-file cleaning is on by default, unlike most flags here, which start false.
	 */
	private boolean cleanStaleFiles = true;
	private boolean checkReferences;
	private boolean verboseLogging;

	@Override
	public boolean isVerboseLogging() {
		return verboseLogging;
	}

	@Override
	public void setVerboseLogging(boolean verboseLogging) {
		this.verboseLogging = verboseLogging;
	}

	public boolean isCheckReferences() {
		return checkReferences;
	}

	public void setCheckReferences(boolean checkReferences) {
		this.checkReferences = checkReferences;
	}

	public void setRandomiseJobOrder(boolean randomiseJobOrder) {
		this.randomiseJobOrder = randomiseJobOrder;
	}

	public boolean isRandomiseJobOrder() {
		return randomiseJobOrder;
	}

	public boolean isCleanStaleFiles() {
		return cleanStaleFiles;
	}

	public void setCleanStaleFiles(boolean cleanStaleFiles) {
		this.cleanStaleFiles = cleanStaleFiles;
	}

}
