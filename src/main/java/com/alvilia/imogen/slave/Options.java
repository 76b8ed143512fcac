package com.alvilia.imogen.slave;

import com.alvilia.imogen.PropertyAccessor;
import com.alvilia.imogen.utils.Platform;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Options bean.
 */
public class Options extends PropertyAccessor {

  /** Number of worker processes. */
  private int numWorkers;

  /** Allow monitoring of slave activity. */
  private boolean monitor;

  /** Verbose outputting. */
  private boolean verbose;

  /** Verbose logging. */
  private boolean verboseLogging;

  /** Show help. */
  private String help;

  /** Local file cache directory. */
  private String localCache;

  /** Local file cache size, in megabytes. */
  private long localCacheMB;

  /** Local workspace root. */
  private String localWorkspace;

  /** Map drive for DEMON projects on Windows. */
  private String mapDrive;

  /** Team this slave belongs to. */
  private String team;

  /** Kill SN.clm processes between jobs. */
  private boolean kickSnClm;

  /** Kill MSPDBSRV processes. */
  private boolean killMsPdbSrv;

  /**
   * If true, will wait for a period of inactivity before terminating the slave.
   */
  private boolean waitIdle;

  /**
   * Minimum free disk space, in megabytes, required on primary OS drive.
   */
  private int minimumFreeDiskSpaceMB;

  /**
   * Minimum free memory, in megabytes, required for any worker to be started.
   */
  private int minimumFreeMemoryMB;

  /** Dedicated slave (not used for interactive systems). */
  private boolean dedicated;

  /** Remote administration web server port. */
  private int remoteAdminPort;

  /** Enable remote administration. */
  private boolean remoteAdmin;

  /** Coordinator for central management. */
  private String coordinator;

  /**
   * Maximum percentage loading allowed. Workers will be put on hold if higher.
   */
  private int maxLoadPercent;

  /**
   * Construct.
   */
  public Options() {
    super();
    // Defaults to one worker per available processor, never fewer than one.
    setNumWorkers(Math.max(1, Runtime.getRuntime().availableProcessors()));
    // Workspace and cache directories default to the platform workspace root and the file cache's
    // default directory.
    localWorkspace = Platform.getPlatformInfo().getWorkspaceDir().getPath();
    localCache = FileCache.getDefaultDirectory().toString();
    // 1024 MB, so the cache defaults to one gigabyte.
    localCacheMB = 1024;
    mapDrive = "I";
    // Empty, not null, when no team is set.
    team = "";
    // 512 MB of free disk by default; minimumFreeMemoryMB is left at 0, coordinator and help at
    // null, and every flag at false.
    minimumFreeDiskSpaceMB = 512;
    // Remote administration is on by default, on port 8080.
    remoteAdmin = true;
    remoteAdminPort = 8080;
    // Default load ceiling is 90 percent.
    maxLoadPercent = 90;
  }

  /**
   * Set the drive to map for DEMON support; only the first character is used. The default is "I".
   *
   * @param mapDrive Map drive name.
   */
  public void setMapDrive(final String mapDrive) {
    // Only the first character is kept, so "Q:" stores "Q"; an empty string throws
    // StringIndexOutOfBoundsException and null throws NullPointerException.
    this.mapDrive = mapDrive.substring(0, 1);
  }

  /**
   * Get the drive to map for DEMON support. The default is "I".
   *
   * @return Map drive (i.e., 'Q') for use on Windows for DEMON support.
   */
  public String getMapDrive() {
    return mapDrive;
  }

  /**
   * Configure the slave to allow users to monitor the workers.
   *
   * @param monitor True/False.
   */
  public void setMonitor(final boolean monitor) {
    this.monitor = monitor;
  }

  /**
   * Check if the slave is set to allow users to monitor the workers.
   *
   * @return boolean True/False.
   */
  public boolean isMonitor() {
    return monitor;
  }

  /**
   * Set the number of work processes to use for processing jobs.
   *
   * @param numWorkers Number of worker processes to use.
   */
  public void setNumWorkers(final int numWorkers) {
    // Stored as given; the constructor's minimum of one is not applied here.
    this.numWorkers = numWorkers;
  }

  /**
   * Check the number of work processes that will be used to process jobs.
   *
   * @return int Number of worker processes to use.
   */
  public int getNumWorkers() {
    return numWorkers;
  }

  /**
   * Show help.
   *
   * @return Help topic.
   */
  public String getHelp() {
    // null until set.
    return help;
  }

  /**
   * Show help.
   *
   * @param help Help topic.
   */
  public void setHelp(final String help) {
    this.help = help;
  }

  /**
   * Select verbose output.
   *
   * @param verbose True for verbose, false otherwise.
   */
  public void setVerbose(final boolean verbose) {
    this.verbose = verbose;
  }

  /**
   * Check if verbose output.
   *
   * @return boolean True for verbose, false otherwise.
   */
  public boolean isVerbose() {
    return verbose;
  }

  /**
   * Get the local file cache size, in megabytes.
   *
   * @return Local cache size.
   */
  public long getLocalCacheMB() {
    return localCacheMB;
  }

  /**
   * Set the local file cache size, in megabytes.
   *
   * @param localCacheMB Local cache size.
   */
  public void setLocalCacheMB(final long localCacheMB) {
    // Stored as given; the value is in megabytes, not bytes.
    this.localCacheMB = localCacheMB;
  }

  /**
   * Get the local file cache directory.
   *
   * @return Local cache directory.
   */
  public String getLocalCache() {
    return localCache;
  }

  /**
   * Set the local file cache directory.
   *
   * @param localCache Local cache directory.
   */
  public void setLocalCache(final String localCache) {
    this.localCache = localCache;
  }

  /**
   * Get the local workspace root.
   *
   * @return Local workspace root.
   */
  public String getLocalWorkspace() {
    return localWorkspace;
  }

  /**
   * Set the local workspace root.
   *
   * @param localWorkspace Local workspace root.
   */
  public void setLocalWorkspace(final String localWorkspace) {
    this.localWorkspace = localWorkspace;
  }

  /**
   * Set the "team" that this slave is running on, which is used to group slaves together.
   *
   * @param team Team name, possibly zero-length.
   */
  public void setTeam(final String team) {
    // Stored as given; passing null replaces the empty-string default.
    this.team = team;
  }

  /**
   * Get the "team" that this slave is running on.
   *
   * @return String Team name.
   */
  public String getTeam() {
    return team;
  }

  /**
   * Kill SN.clm processes between jobs.
   *
   * @param kickSnClm True for kick, false for leave running.
   */
  public void setKickSnClm(final boolean kickSnClm) {
    this.kickSnClm = kickSnClm;
  }

  /**
   * Stored as given; defaults to false.
   */
  public void setKillMsPdbSrv(boolean kill) {
    this.killMsPdbSrv = kill;
  }
  /**
   * Kill SN.clm processes between jobs.
   *
   * @return True for kick, false for leave running.
   */
  public boolean isKickSnClm() {
    return kickSnClm;
  }

  public boolean isKillMsPdbSrv() {
    return killMsPdbSrv;
  }
  /**
   * If true, will wait for a period of inactivity before terminating the slave.
   *
   * @return True if waitIdle.
   */
  public boolean isWaitIdle() {
    return waitIdle;
  }

  /**
   * If true, will wait for a period of inactivity before terminating the slave.
   *
   * @param waitIdle True if waitIdle.
   */
  public void setWaitIdle(final boolean waitIdle) {
    this.waitIdle = waitIdle;
  }

  /**
   * Minimum free disk space, in megabytes, required on primary OS drive.
   *
   * @return Minimum free disk space in megabytes for OS drive.
   */
  public int getMinimumFreeDiskSpaceMB() {
    return minimumFreeDiskSpaceMB;
  }

  /**
   * Minimum free disk space, in megabytes, required on primary OS drive.
   *
   * @param minimumFreeDiskSpaceMB Minimum free disk space in megabytes for OS drive.
   */
  public void setMinimumFreeDiskSpaceMB(final int minimumFreeDiskSpaceMB) {
    this.minimumFreeDiskSpaceMB = minimumFreeDiskSpaceMB;
  }

  /**
   * Get dedicated slave (not used for interactive systems).
   *
   * @return <code>true</code> if dedicated; <code>false</code> if not.
   */
  public boolean isDedicated() {
    return dedicated;
  }

  /**
   * Set dedicated slave (not used for interactive systems).
   *
   * @param dedicated <code>true</code> if dedicated; <code>false</code> if not.
   */
  public void setDedicated(final boolean dedicated) {
    this.dedicated = dedicated;
  }

  /**
   * Get the object name.
   *
   * @return Object name.
   * @throws MalformedObjectNameException Should never happen.
   */
  public ObjectName getObjectName() throws MalformedObjectNameException {
    // Builds a new ObjectName with the same constant name on every call; the declared exception
    // can only come from the ObjectName constructor.
    return new ObjectName("Imogen Slave:id=options");
  }

  /**
   * Remote administration web server port.
   *
   * @return Remote administration port.
   */
  public int getRemoteAdminPort() {
    return remoteAdminPort;
  }

  /**
   * Remote administration web server port.
   *
   * @param remoteAdminPort Remote administration port.
   */
  public void setRemoteAdminPort(final int remoteAdminPort) {
    // Stored without a range check; the constructor sets 8080.
    this.remoteAdminPort = remoteAdminPort;
  }

  /**
   * Enable remote administration.
   *
   * @return True if enabled.
   */
  public boolean isRemoteAdmin() {
    return remoteAdmin;
  }

  /**
   * Enable remote administration.
   *
   * @param remoteAdmin True if enabled.
   */
  public void setRemoteAdmin(final boolean remoteAdmin) {
    this.remoteAdmin = remoteAdmin;
  }

  /**
   * Get the configured Imogen CPS coordinator, or null if none set.
   *
   * @return Central processor coordinator.
   */
  public String getCoordinator() {
    // null until set; the constructor gives no default coordinator.
    return coordinator;
  }

  /**
   * Set the configured Imogen CPS coordinator.
   *
   * @param coordinator Central processor coordinator.
   */
  public void setCoordinator(final String coordinator) {
    this.coordinator = coordinator;
  }

  /**
   * Set minimum free available memory, in megabytes, for a worker to be started.
   *
   * @param minimumFreeMemoryMB Minimum amount of free memory.
   */
  public void setMinimumFreeMemoryMB(final int minimumFreeMemoryMB) {
    // Stored as given; the default is 0 MB.
    this.minimumFreeMemoryMB = minimumFreeMemoryMB;
  }

  /**
   * Get minimum free available memory, in megabytes, for a worker to be started.
   *
   * @return Minimum amount of free memory.
   */
  public int getMinimumFreeMemoryMB() {
    return minimumFreeMemoryMB;
  }

  /**
   * Stored as given; the constructor sets 90.
   */
  public void setMaxLoadPercent(int maxLoadPercent) {
    this.maxLoadPercent = maxLoadPercent;
  }
  /**
   * Get maximum percentage loading allowed. Workers will be put on hold if higher.
   *
   * @return Maximum percentage loading allowed.
   */
  public int getMaxLoadPercent() {
    return maxLoadPercent;
  }

  /**
   * Separate from the verbose flag; both default to false.
   */
  public boolean isVerboseLogging() {
    return verboseLogging;
  }

  public void setVerboseLogging(boolean verboseLogging) {
    this.verboseLogging = verboseLogging;
  }
}
