/*
 * Parses command-line arguments against a static table of option definitions, runs one build and
 * turns its outcome into a process exit code. main prints a banner, checks the arguments, builds a
 * configuration and a BuilderOptions from them, and hands both to runBuild. runBuild opens the
 * workspace, creates a BuildRunner, adds tasks chosen from the options, runs them and reports the
 * CommandResult; a null result means success. Once the main try block is entered, its finally
 * block cleans up the runner, notifies any listener, writes the optional Ant-format log, closes
 * the workspace and reports timing, whatever the outcome.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuilderOptions;
import com.alvilia.imogen.builder.KeyValuePair;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job.BuildTask;
import com.alvilia.imogen.builder.job.AnalyseJobsJob;
import com.alvilia.imogen.builder.job.AssetSummaryTask;
import com.alvilia.imogen.builder.job.CheckReadOnlyTask;
import com.alvilia.imogen.builder.job.CleanOutputsJob;
import com.alvilia.imogen.builder.job.CleanStaleFilesTask;
import com.alvilia.imogen.builder.job.PickTargetsTask;
import com.alvilia.imogen.builder.job.QueueJobsTask;
import com.alvilia.imogen.builder.job.ZipOutputsJob;
import com.alvilia.imogen.builder.job.ZipSourceTask;
import com.alvilia.imogen.builder.report.XmlReport;
import com.alvilia.imogen.CommandOption;
import com.alvilia.imogen.exec.Priority;
import com.alvilia.imogen.error.BuildCancelledException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.ImogenFailureException;
import com.alvilia.imogen.error.WorkspaceLockedException;
import com.alvilia.imogen.utils.CrashReporter;
import com.alvilia.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class Build extends BuildCommand
{
    /**
     * Option table for this command. It is passed to requireArguments and parseBuildOptions, and
     * getOptionDefinitions returns it. Each entry gives a name, a value type (Boolean, String,
     * Integer, Map, Tristate or Priority), a one-line summary and a longer description. The last
     * argument is either a group label such as "Reporting" or "Distribution", or a boolean. Some
     * names carry a second word after a bar, as in "antLog|file", and are kept exactly as written.
     */
    static final CommandOption[] optionDefinitions = new CommandOption[] {
        helpOption,
		new CommandOption("exporttype", String.class, "Type to Export.", "Exports Visual Studio 2003, 2005, and makefiles", "Export"),
		new CommandOption("platform", String.class, "Platform to Export.", "set the build target (i.e. Win32)", "Export"),
        new CommandOption("analyse",            Boolean.class, "Browse build tree.", "Builds a panel that shows the complete build " +
                                                                        "tree, as instantiated for the current targets and configuration. " +
                                                                        "Useful for viewing dependencies and debugging Imogen.", "Analysis"),
        new CommandOption("analyseErrors",      Boolean.class, "Browse failed jobs.", "Builds a panel that shows any jobs " +
                                                                        "that fail. Useful for debugging the build process.", "Analysis"),
        new CommandOption("D",                  Map.class, "Define variable.", "Define a variable (e.g. -Dkey=value) that will appear globally as $(key).", true),
        new CommandOption("verbose",            Boolean.class, "Enable verbose output.", "Print all phases " +
                                                                        "and complete command line arguments despatched.", "Reporting"),
        new CommandOption("quiet",              Boolean.class, "Stop all TTY.", "Stop almost all use of System.out - " +
                                                                        "useful to log specific nonstandard event when debugging. Build window remains unaffected.", "Reporting"),
        new CommandOption("echoProgress",       Boolean.class, "Echo progress message to TTY.", "Prints all progress " +
                                                                        "messages (e.g. 'Compiling file.cpp') to the TTY. Useful on a build server in conjunction with " +
                                                                        "--window to allow both visible and recorded progress.", "Reporting"),
        new CommandOption("stderr",             Boolean.class, "Print errors to stderr.", "Prints error messages from failed jobs to stderr instead of stdout.", "Reporting"),
        new CommandOption("verboseRules",       Boolean.class, "Enable verbose output from rule searching.", "Shows " +
                                                                        "the search taken through rule sets for each target. Useful for debugging rules.", "Reporting"),
        new CommandOption("logErrorsToWindow",  Boolean.class, "Show errors in window, not in shell output", "Pipes " +
                                                                        "all error output to the window, if present, and does not shut the window automatically if an " +
                                                                        "error occurs.", "Reporting"),
        new CommandOption("timeout",            String.class, "How long to wait before aborting build.", "Set a timeout for the entire build, e.g. " +
                                                                        "10m = 10 minutes, 2h = 2 hours.", "General"),
        new CommandOption("time",               Boolean.class, "Report how long Imogen took", "Display in milliseconds the time taken for the build (whether it is successful or not).", "Reporting"),
        new CommandOption("window",             Boolean.class, "Display a window showing the progress.", "Brings " +
                                                                        "up an SWT based dialog showing the output & progress of the build as well as a cancel button. " +
                                                                        "Requires the SWT libraries which are part of Eclipse. You can download these separately for " +
                                                                        "Windows, Linux and Mac OS platforms from http://www.eclipse.org under 'SWT Binary and Source'", "General"),
        new CommandOption("wiki|URL",           String.class, "Show build notes in the window", "Adds a web " +
                                                                        "browser pane to the builder window pointed to <wiki>/<build name>+build+notes", "General"),
        new CommandOption("antLog|file",        String.class, "Store errors in Ant format", "Logs all errors and " +
                                                                        "warnings to an Ant compatible XML log, suitable for parsing by CruiseControl, for example.", "Reporting"),
        new CommandOption("buildScript|file",   String.class, "Write a script of all commands", "Writes a script " +
                                                                        "(batch file) that contains all the job's commands. This may not be directly runnable because " +
                                                                        "the local machine may not have all the tools needed, or it may depend on Imogen's builtin " +
                                                                        "commands (like cp, mv etc.)", "Export"),
        new CommandOption("checkSlave",         Tristate.class, "Check local slave version", "Checks the local slave is in version " +
                                                                        "sync with the builder and offers to update it if not.", "General"),
        new CommandOption("maxRemote",          Integer.class, "Maximum number of remote workers.", "Sets the maximum number of remote workers to allow. Adding more than " +
                                                                        "a certain number of threads will result in a degradation of performance.", "Distribution"),
        new CommandOption("preferRemote",       Boolean.class, "Always prefer remote workers.", "Will always try and send distributable jobs to remote workers, if they exist.", "Distribution"),
        new CommandOption("cache|address",      String.class, "Set cache server address.", "Sets the address of the cache server and enables caching.", "Cache"),
        new CommandOption("refreshCache",       Boolean.class, "Force the cache to refresh.", "Ignores current contents of cache and " +
                                                                        "always posts built resources, overwriting current contents. Useful for flushing out bad resources and for " +
                                                                        "testing Imogen. Requires cache to be specified.", "Cache"),
        new CommandOption("fillCache",          Boolean.class, "Sends already built resource to cache.", "Sends any locally built " +
                                                                        "up-to-date resources to the cache, if they don't exist. Useful when you forget to cache a previous " +
                                                                        "build and/or the cache server died during a build.", "Cache"),
        new CommandOption("checkCache",         Boolean.class, "Check cache contents.", "Rebuilds all resources that are currently " +
                                                                        "in the cache and match the version. Reports if any checksum to a different value. Requires " +
                                                                        "cache to be specified.", "Cache"),
        new CommandOption("peerToPeer",         Boolean.class, "Enable or disable peer-to-peer mode.", "Set to false " +
                                                                        "to disable standard UDP based broadcast messaging, relying on coordinators instead.", "Distribution"),
        new CommandOption("cacheReadOnly",      Boolean.class, "Do not store built files in the cache.", "Gets previously results from the cache, but " +
                                                                        "does not store new resources there. Useful for code builds where the overhead of sending every new " +
                                                                        "executable or library may be excessive. Set your only your automated build server to post its results " +
                                                                        "and set coders machines to read only", "Cache"),
        new CommandOption("coordinators",       String.class, "Slave worker coordinators.", "Comma separated list of " +
                                                                        "IP addresses or names of machines co-ordinating slaves.", "Distribution"),
        new CommandOption("msErrors",           Boolean.class, "Microsoft error format.", "Output errors gathered from tools " +
                                                            "into Microsoft Visual Studio format, 'file(line) : error'. By default they appear in UNIX " +
                                                            "format, 'file:line: error'", "Reporting"),
        new CommandOption("noDistribute",       Boolean.class, "Disable job distribution to slaves.", "Turns off distribution to " +
                                                                        "remote slaves, meaning that all jobs must be run on the local machine. This is discouraged because " +
                                                                        "distribution is not only much quicker but also tests that the dependencies are correct.", "Distribution"),
        new CommandOption("manglePathNames",    Boolean.class, "Mangle output rule path names to prevent name collision", "If more input files have the same name but different paths, " +
                                                                        "the output files can clash, this mangles the name with the path so that this isn't possible", "General"),
        new CommandOption("team|name",          String.class, "Override team slave team setting.", "Manually set the team " +
                                                                        "option for building (normally it will default to whatever the slave is set as). All tools that " +
                                                                        "do not have an explicit team setting will use this value.", "Distribution"),
        new CommandOption("numWorkers",         Integer.class, "Number of local workers.", "Manually specify the " +
                                                                        "number of local worker threads to launch. Defaults to the value of the enviromental variable " +
                                                                        "NUMBER_OF_PROCESSORS on Windows.", "General"),
        new CommandOption("remoteMetricsServer",String.class, "Set the remote metrics server URL", "Stores profiling information on the given remote metrics server", true),
        new CommandOption("testSlaves",         Boolean.class, "Debugging only.", "Runs a set number of build steps, spawning to all workers and " +
                                                                        "comparing results.", "Debugging"),
        new CommandOption("listVersions|file",  String.class, "Dump to file the version of every job.", "Display the version " +
                                                                        "(CRC of all inputs and jobs) for each command. Useful for debugging caching.", "Export"),
        new CommandOption("forceVersionsMatch", Boolean.class, "Forces versions to be up-to-date.", "Forces Imogen to think that " +
                                                                        "all job's outputs match their calculated version, not the last version built. Useful for " +
                                                                        "when either an expensive tool has changed trivially or Imogen's versioning algorithm " +
                                                                        "has changed. Can be used in conjunction with --fillCache to \"upgrade\" the cache.", true),
        new CommandOption("detectCase",         Boolean.class, "Detect #includes with the wrong case.", "Detect where " +
                                                                        "#includes may be using the wrong case " +
                                                                        "in preparation for moving to Linux, for example. Only valid for files that have the " +
                                                                        "com.alvilia.imogen.scanners.CppScanner assigned.", "Analysis"),
        new CommandOption("fixCase",            Boolean.class, "Fix case of #includes.", "Detect and fix the case of #includes " +
                                                                        "for building on systems with case sensitivity. Overwrites the original file. Only valid for files " +
                                                                        "that have the com.alvilia.imogen.scanners.CppScanner assigned.", "Analysis"),
        new CommandOption("zipOut",             String.class, "Zips all the root outputs into the specified file.",
                                                              "Zips all the root outputs into the specified file.", "Export"),
        new CommandOption("zipSrc",             String.class, "Zips all the source files into the specified file.",
                                                              "Zips all the source files into the specified file.", "Export"),
        new CommandOption("workspace",          String.class, "Sets the root directory of the workspace.",
                                                              "Sets the root directory of the workspace.", "General"),
        new CommandOption("ignoreFail",         Boolean.class, "Build as much as possible.", "Tries to build as much as possible, " +
                                                                        "ignoring bad return codes (jobs dependent on failed commands will not be attempted). Will exit with a " +
                                                                        "failure code when all possible steps have been attempted.", "General"),
        new CommandOption("validate",           Boolean.class, "Invoke the Imogen validator prior to parsing.", "Validates all .targets, and their included/built files against the Imogen DTD.", "General"),
        new CommandOption("verboseErrors",      Boolean.class, "Show the source of errors.", "Shows the CPU, target and .targets file that was being invoked when an error is reported.",
                                                                        "Reporting"),
        new CommandOption("verboseLogging",     Boolean.class, "Show the imogen class,method,linenumber", "Show the imogen class,method,linenumber with the logging output",
                                                                        "Reporting"),
        new CommandOption("verboseCache",       Boolean.class, "Show detailed cache usage.", "Show all communications with cache server.",
                                                                        "Reporting"),
        new CommandOption("verboseVersions",    Boolean.class, "Show version of jobs.", "Shows the version ID (a 64 bit identifier, encapsulating " +
                                                                        "all the inputs, tools and command line switches a job involves) for each resource.",
                                                                        "Reporting"),
        new CommandOption("verboseReasons",     Boolean.class, "Show reason jobs are  built.", "Prints the reason that each job is built.",
                                                                        "Reporting"),
        new CommandOption("autoRetry",          Boolean.class, "Automatically retry jobs.", "Automatically retry any failed distributed job " +
                                                                        "on to a different host. Useful for working around intermittent errors (installation/licensing problems, etc.)", "General"),
        new CommandOption("cooperative",        Boolean.class, "Stall if Imogen already running.", "If another instance " +
                                                                        "of Imogen is already running, stops the build until it finishes. Useful for automated build machines.", "General"),
        new CommandOption("configDirPrefix",    String.class, "Set the prefix used for intermediate directories.",
                                                                "Sets the prefix used to generate the internal variable $(configuration.directory) - normally \".imogen\"/.", "General"),
        new CommandOption("ignoreVersions",     Boolean.class, "Only use timestamps.", "Ignores the version (the checksum of all " +
                                                                        "inputs and tools needed to build a resource) when considering whether to build a file.", "Behaviour"),
        new CommandOption("ignoreTimeStamps",   Boolean.class, "Only use versioning.", "Ignores the timestamps of files and only uses the version " +
                                                                        "(the checksum of all inputs and tools needed to build a resource) when considering whether to build a file.", "Behaviour"),
        new CommandOption("keepWindowOpen",     Boolean.class, "Keep window open after completion.", "Keeps the window open after " +
                                                                        "completion, waiting for the user to click close.", "General"),
        new CommandOption("keepJobResults",     Boolean.class, "Keep TTY output of each job.", "Stores the TTY output of each job so they can be viewed " +
                                                                        "by double clicking on the job in the jobs tab", "Reporting"),
        new CommandOption("skipReadOnly",       Boolean.class, "Skip jobs that have read only outputs.", "Do not attempt jobs which " +
                                                                        "have read-only output files.", "Behaviour"),
        new CommandOption("deleteReadOnly",     Boolean.class, "Delete read only intermediates.", "Automatically delete any intermediates " +
                                                                        "(outputs from jobs) that exist and are not writable. Can help when things go from being stored in " +
                                                                        "SCM to being generated.", "Behaviour"),
        new CommandOption("debugRemote",        Boolean.class, "Debug intermittent distribution problems.", "Automatically generates " +
                                                                        "a debug report (containg what resources were sent, etc.) whenever a remote job fails. Useful " +
                                                                        "for debugging when a distributed build fails intermittently.", "Debugging"),
        new CommandOption("debugVersions",      Boolean.class, "Try and figure out why job fails due to version differences.", "Record extra " +
                                                                        "information before a command line job is executed and display it if a job fails to update " +
                                                                        "correctly due to a version difference.", "Debugging"),
        new CommandOption("strictReferences",   Boolean.class, "Reference scanning warnings are errors.", "Aborts the build if any " +
                                                                        "reference scanning (e.g. #include resolving) problems occur. Not recommended with current " +
                                                                        "CppScanner", "Behaviour"),
        new CommandOption("warnReferences",     Boolean.class, "Enable or disables reference scanning warnings.", "", "Reporting"),
        new CommandOption("pickTargets",        Boolean.class, "Choose the targets to build.", "Choose the (root) targets " +
                                                        "to build. Useful for coders working with data builds where one file may have many <target>s defined.", "Partial Builds"),
        new CommandOption("verboseSlaves",      Boolean.class, "Print extra debugging output for debugging job distribution.", "", "Reporting"),
        new CommandOption("jobLog|file",        String.class, "Specify log which worker completed each job.", "Specify a log file to show which jobs were completed by which workers.", "Reporting"),
        new CommandOption("assetSummary|file",  String.class, "Write a file with a summary of all files.", "Writes an HTML formatted file with a summary of " +
                                                                        "number for assets and their total/average/largest/small size by file type.", "Export"),
        new CommandOption("minimumFreeDiskSpaceMB", Integer.class, "Minimum disk space required.", "Set the amount of free disk space required before Imogen will abort.", "General"),
        new CommandOption("deleteZeroLength",   Boolean.class, "Delete all zero-length files.", "Delete all zero-length files in directories read during parsing (not entire workspace).", "Behaviour"),
		new CommandOption("keepFailedOutputs",  Boolean.class, "Do not delete files when jobs fail.", "If enabled, will stop Imogen from automatically deleting the outputs of failed jobs.", "Behaviour"),
        new CommandOption("postClean",          Boolean.class, "Delete outputs after build.", "Performs a clean after a (successful) build. Useful for testing and automated build servers.", "Behaviour"),
		new CommandOption("reload",             Boolean.class, "Execute <reload> commands after job completion.", "Execute custom <reload> commands (if defined) after jobs are built or fetched from the " +
		                                                                "cache, for example to enable OML in SN ProDG.", "Behaviour"),
        new CommandOption("cleanStaleFiles",    Boolean.class, "Clean stale files prior to build (default to true)", "This will clean any outputs which are no longer being used by default", "Behaviour"),
		new CommandOption("slaveExcuses",       Boolean.class, "Ask slaves why we they can't help.", "Ask all slave to send a message back saying why they couldn't help with " +
		                                                                "build (wrong tools, team, etc.).", "Distribution"),
        new CommandOption("selectSource",       String.class, "Only build the specified source file.", "After parsing the build, remove all jobs that do not have the specified " +
		                                                                "file as an input. May still build more than one job, as a single source file may be used as an input to " +
		                                                                "several jobs.", "Partial Builds"),
        new CommandOption("stdinMonitor",       Boolean.class, "Monitor stdin for commands.", "Enable  a thread to read stdin for commands typed on the command line. Useful for debugging (type " +
		                                                                "'stacktrace') or for automation to safely quit the process (type 'quit').", true),
        new CommandOption("storeJobMetadata",   Boolean.class, "Save who/when/why each resource was built.", "Store a small file in the workspace metadata folder (typically " +
		                                                                "C:\\Program Files\\Imogen\\Slave\\metadata) that describes who built it, the command-line parameters used and " +
		                                                                "several other useful pieces of debugging information.", "Reporting"),
        new CommandOption("stateless",          Boolean.class, "Do not save state or use versioning.", "In stateless mode, no metadata will be used or saved and the workspace not locked. This " +
                                                                        "is designed for when you are spawning Imogen to build (possible autogenerated) targets files.", "Behaviour"),
        new CommandOption("processPriority",    Priority.class, "Set priority of spawned processes.", "Sets the process priority of spawned processes. Setting to " +
                                                                        "'Lower' will help keep the local machine responsive when running tasks on all local CPUs. 'Higher' may " +
                                                                        "be preferable for build servers. 'Highest' and 'Lowest' should not normally be used.", "General"),
        new CommandOption("stressTest",         Boolean.class, "Repeatedly run jobs until they fail.", "When enabled, will re-queue all jobs after they have been completed.", "Debugging"),
		new CommandOption("stallTimeout",       String.class, "How long to wait before aborting build when stalled waiting for slaves.", "Set a timeout when stalled, e.g. " +
		                                                                "10m = 10 minutes, 2h = 2 hours.", "General"),
		new CommandOption("checkReferences",    Boolean.class, "Check consistency of file references.", "Detects ambiguous file references - for example, a common header " +
		                                                                "file that, for the same configuration, #includes different files according to the including target.", "Debugging"),
		new CommandOption("randomiseJobOrder",  Boolean.class, "Randomise the order in which jobs are added to the build queue.", "Randomise the job queue ordering, which " +
		                                                                "may show up rare race conditions and dependency problems more often.", "Debugging"),
        };

	/**
	 * Command-line entry point. The steps run in this order because parseBuildOptions takes the
	 * configuration built from the same args. The process exit status is whatever runBuild
	 * returns, for example 669 when the workspace is locked or 0 on success.
	 */
	public static void main(String[] args)
	{
		// The banner is printed before any argument is checked, so it appears even when the
		// arguments are invalid.
		System.out.println("Imogen Builder " + BuildInfo.VERSION + " " + "(c) Example Games 2004-8");

		// Receives the class and the option table, so the argument check works against the same
		// definitions that parseBuildOptions uses below.
		requireArguments(Build.class, args, optionDefinitions);

		// The configuration is created first because parseBuildOptions needs it. Its key later
		// prefixes error lines in runBuild and names the entry written to the Ant-format report.
		KeyValuePair configuration = createConfiguration(args);
		// The name "Build" and the same option table are passed, so the parsed values line up with
		// the definitions above; the returned options drive every branch in runBuild.
		BuilderOptions options = parseBuildOptions("Build", configuration, args, optionDefinitions);
		// All build work and error handling happen in runBuild; main only turns the returned
		// integer into the exit status.
		int returnCode = runBuild(configuration, options);
		// Logged only at verbose level, just before the process ends.
		Logger2.getInstance().logVerbose("Return code: " + returnCode);

		// System.exit ends the JVM immediately with the code from runBuild, including 1, 666, 669
		// or 1001 on the failure paths.
		System.exit(returnCode);
	}


	/**
	 * Runs one build and returns its exit code instead of exiting, so a caller can use it without
	 * ending the process. Codes traced through the body: 669 if the workspace is locked; 0 if
	 * runJobs returns null and nothing throws; 1 for an ImogenFailureException from runJobs or a
	 * BuildRuleException reaching the outer handlers; 1001 for a BuildCancelledException reaching
	 * them; 666 for any other exception; otherwise the code of the CommandResult that runJobs
	 * returned.
	 */
	public static int runBuild(KeyValuePair configuration, BuilderOptions options)
	{
		// Called before the workspace is opened, so it runs even when the workspace turns out to
		// be locked.
		unlockAssistant();

        // Declared outside the try so the catch blocks and the finally block below can test it
        // before use.
        BuildRunner runner = null;

		// Lock Workspace
		String workspacePath = FileUtil.normalize(new File(options.getWorkspace()).getAbsolutePath());

		// Declared outside the try because it is used after the catch and closed in the finally
		// block further down.
		Workspace workspace;
		try {
			// options.getWorkspaceMode() selects how the workspace is opened. The lock check
			// handled below happens here, before any runner or report exists.
			workspace = new Workspace(workspacePath, options.getWorkspaceMode());

			// applyOptions runs inside the same try, so a WorkspaceLockedException from it is
			// handled the same way as one from the constructor.
			workspace.applyOptions(options);
		} catch (Exception e) {
			// The Workspace constructor throws WorkspaceLockedException undeclared; any other
			// failure goes on up.
			if (!(e instanceof WorkspaceLockedException))
				throw e;
			// Printed to stdout, because no listener, Ant log or runner exists yet to report it.
			System.out.println("\nError: Workspace is locked by another Imogen process!\n");
			// Returning here skips the main try and its finally block, so none of the cleanup,
			// listener or report steps run for a locked workspace.
			return 669;
		}

		// A null result is the success marker throughout: each failure path sets a CommandResult,
		// and the finally block and the final return test for null.
		CommandResult result = null;
		XmlReport antLog = null;
		// The Ant-format report is created before the main try so the finally block can write it
		// for success and failure alike; it stays null when no log file was asked for.
		if (options.getAntLog() != null)
			antLog = new XmlReport(options.getAntLog());
		// The main try covers runner construction, task setup, running and result reporting; its
		// finally block runs after any of them.
		try {
			// The chained assignment stores the runner in the outer variable as soon as
			// construction succeeds. The label passed is "Rebuilding" when the clean option is set
			// and "Building" otherwise.
			BuildRunner newRunner = runner = new BuildRunner(workspace, configuration, options, timer, options.isClean() ? "Rebuilding" : "Building");
            // When pickTargets is set, PickTargetsTask is added before every other task, ahead of
            // whichever branch follows.
            if (options.isPickTargets())
                newRunner.addJob((BuildTask) new PickTargetsTask());
            // Passed even when null, which is the case whenever no Ant log path was given.
            newRunner.setOutputHandler(antLog);

			// Progress echoing is opt-in; without echoProgress no listener is added here.
			if (options.isEchoProgress())
				newRunner.addListener(new BuildLogListener());

			// Exactly one branch applies, tested in this order. testSlaves throws a
			// BuildRuleException, which the outer handler turns into code 1. export adds no task
			// here. analyse adds only AnalyseJobsJob. Otherwise the normal build sequence is
			// added. postClean is checked after the chain in every case that does not throw.
			if (newRunner.getOptions().isTestSlaves())
			    throw new BuildRuleException("--testSlaves not implemented for new job queue");
			 else if (newRunner.getOptions().isExport()) {
            } else if (newRunner.getOptions().isAnalyse()) {
                // Analysis replaces the build: none of the cleaning, queueing or zipping tasks are
                // added in this branch.
                newRunner.addJob(new AnalyseJobsJob());
            } else {
                // Normal build tasks are added in this order: CleanStaleFilesTask,
                // CheckReadOnlyTask, CleanOutputsJob, QueueJobsTask, then the zip and summary
                // tasks. Stale-file cleaning is skipped in stateless mode even when requested.
                // Example: with clean set, zipOut "out.zip", not stateless and stale cleaning on,
                // the list is CleanStaleFilesTask, CheckReadOnlyTask, CleanOutputsJob,
                // QueueJobsTask, ZipOutputsJob.
                if (!newRunner.getOptions().isStateless() && newRunner.getOptions().isCleanStaleFiles())
                    newRunner.addJob(new CleanStaleFilesTask());
                // Added unconditionally in this branch, before any output cleaning or job
                // queueing.
                newRunner.addJob(new CheckReadOnlyTask());
                // A rebuild adds CleanOutputsJob, which places it ahead of QueueJobsTask in the
                // list.
                if (newRunner.getOptions().isClean())
                    newRunner.addJob(new CleanOutputsJob());
                // QueueJobsTask is added in every normal build; the optional export-style tasks
                // follow it.
                newRunner.addJob(new QueueJobsTask());
                // Each of the three optional tasks depends only on its option being non-null, and
                // the path string is passed straight to the task.
                if (newRunner.getOptions().getZipOut() != null)
                    newRunner.addJob(new ZipOutputsJob(newRunner.getOptions().getZipOut()));
                if (newRunner.getOptions().getZipSrc() != null)
                    newRunner.addJob(new ZipSourceTask(newRunner.getOptions().getZipSrc()));
                if (newRunner.getOptions().getAssetSummary() != null)
                    newRunner.addJob(new AssetSummaryTask(newRunner.getOptions().getAssetSummary()));
            }

			// Checked outside the branch chain, so postClean adds a CleanOutputsJob after the
			// export, analyse or normal tasks. With clean also set, a normal build lists
			// CleanOutputsJob twice, once before and once after QueueJobsTask.
			if (newRunner.getOptions().isPostClean()) {
                newRunner.addJob(new CleanOutputsJob());
            }

            // runner is assigned as soon as the BuildRunner is constructed. Only a failure in the
            // BuildRunner constructor leaves it null, and the handlers below then skip
            // cleanup and listener calls.
            runner = newRunner;

			// The inner try turns failures from runJobs into results, so no exception of type
			// Exception from runJobs reaches the outer handlers. Those handlers see only what is
			// thrown during setup or result reporting.
			try {
				// The code below treats a null return from runJobs as success.
				result = runner.runJobs();
			} catch (ImogenFailureException e) {
				// An ImogenFailureException becomes return code 1 with its text, and no stack
				// trace is printed.
				result = new CommandResult(1, "Error: " + e.toString());
			} catch (Exception e) {
				// Any other exception prints its stack trace and becomes return code 666, the same
				// code the outer generic handler uses.
				e.printStackTrace();
				result = new CommandResult(666, "Internal Error: " + e.toString());
			}

			// A non-null result is a failure. It is written to the options' error stream after the
			// configuration key, e.g. "key: " followed by whatever CommandResult.write prints. It
			// is then passed to the runner's listener if there is one.
			if (result != null) {
				options.getErrorStream().print(configuration.getKey() + ": ");
				result.write(options.getErrorStream());

				if (runner.getListener() != null)
					runner.getListener().onResult(result);

			} else {
				// Success path: only the runner's completion message is printed, and it goes to
				// stdout.
				System.out.println(runner.getCompleteMessage());
			}

			// Remote metrics are handled only for a successful build. A failure here is printed to
			// the error stream and does not change the result, so the exit code stays 0.
			if (result == null && runner.getOptions().isRemoteMetrics()) {
				try {
					runner.getOptions().getRemoteMetricsServer();
				} catch (Exception e) {
					options.getErrorStream().println("Error posting metrics: " + e.toString());
				}
			}

		} catch (BuildRuleException e) {
			// A rule error prints one line to stdout with the configuration key, e.g. "key: error:
			// message". The message also goes to the listener when a runner exists.
			System.out.println(configuration.getKey() + ": error: " + e.getMessage());
            if (runner != null && runner.getListener() != null)
                runner.getListener().onOutput(e.getMessage());

			// Rule errors end with return code 1, the same as an ImogenFailureException from
			// runJobs.
			result = new CommandResult(1, "Error: " + e.getMessage());

		} catch (BuildCancelledException e) {
			// Cancellation is printed without the configuration key and is not passed to the
			// listener or the crash reporter; the finally block still reports the build as failed.
			System.out.println("Error: " + e.getMessage());

			// Return code 1001 is used only for this cancellation path.
			result = new CommandResult(1001,e.getMessage());

		} catch (Exception e) {
			// Unexpected exceptions are printed with their stack trace, sent to CrashReporter with
			// no extra context, and then become code 666.
			e.printStackTrace();
			CrashReporter.reportError(e, null);

			// Unlike rule errors, this message reaches the listener only when logErrorsToWindow is
			// set.
			if (runner != null && runner.getListener() != null && options.isLogErrorsToWindow())
				runner.getListener().onOutput(e.getLocalizedMessage());

			result = new CommandResult(666, "Error: " + e.getMessage());

		} finally {
            // Runs for every outcome once the main try is entered; runner cleanup is skipped only
            // when the BuildRunner constructor failed.
            if (runner != null) {
                runner.cleanup();

                if (runner.getListener() != null) {
                    // With logErrorsToWindow, a failure adds one more line to the listener before
                    // it is finished.
                    if (options.isLogErrorsToWindow() && result != null)
                        runner.getListener().onOutput("An error occurred!");

                    // onFinished receives true when the build failed, since a non-null result
                    // marks failure.
                    runner.getListener().onFinished(result != null);
                }
            }

			// The Ant-format log is written for success too, with a null result in that case,
			// under the configuration key.
			if (antLog != null)
				antLog.writeReport(result, configuration.getKey());

			// The workspace opened above is closed on every path through the main try, after the
			// runner's cleanup.
			workspace.close();

			// Timing is reported last, for success and failure alike.
			reportTime();
		}

		// No result means no failure path was taken, which maps to exit code 0.
		if (result == null)
			return 0;

		// Otherwise the code comes from whichever path set the result: 1, 666, 1001, or the code
		// in the CommandResult that runJobs returned.
		return result.getReturnCode();
	}


    /**
     * Returns the shared static array itself, not a copy, so changes made by a caller also change
     * the table that main uses.
     */
    public static CommandOption[] getOptionDefinitions()
    {
        return optionDefinitions;
    }
}
