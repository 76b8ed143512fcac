/*
 * Runs one command line on remote build slaves. main collects the options into a LaunchConfig and
 * passes the leftover arguments to launch. launch wraps them as a single command in a Tool inside
 * a one-tool Environment, recruits workers into a WorkerPool and waits for a fixed time or until
 * enough are working. It keeps the hosts that have tasks and are not busy, and assigns one job
 * from buildFlow to each host, serially or all at once. Progress goes to standard output as plain
 * text or, with xml, as a nested launcher document written through log.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.CommandList;
import com.alvilia.imogen.CommandOption;
import com.alvilia.imogen.Environment;
import com.alvilia.imogen.LoggingOptions;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.SendPolicy;
import com.alvilia.imogen.ShellMode;
import com.alvilia.imogen.ThreadMode;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuilderOptions;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.remote.Recruiter;
import com.alvilia.imogen.builder.remote.RemoteWorker;
import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.builder.remote.WorkerPool;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.XmlUtil;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.XmlLineList;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Launches commands on remotely available hosts. Deploys dependencies
 * where specified.
 *
 *
 */
public class Launch extends Command {

    private static CommandOption[] options = new CommandOption[]{
        helpOption,
        new CommandOption("waitTime",       Integer.class,  "How long to wait for slaves.",
                          "Specify how long to wait for slaves to respond to job request, " +
                          "in milliseconds.",
                          Boolean.TRUE),
        new CommandOption("serial",         Boolean.class,  "Fire each command serially.",
                          "Launches commands on each remote host in turn rather than " +
                          "in a parallel.",
                          Boolean.FALSE),
        new CommandOption("verbose",        Boolean.class,  "Print debugging information.",
                          "print extra logging information. Will not be XML compliant, "+
                          "and may confuse your parser if --xml is specified.",
                          Boolean.FALSE),
        new CommandOption("local",          Boolean.class,  "Use the local slave only.",
                          "Launches commands on the local slave for testing purposes.",
                          Boolean.TRUE),
        new CommandOption("team|name",        String.class,   "Sets the slave team to send to.",
                          "Explicitly states which team to use, rather than using the " +
                          "current settings from the local slave.",
                          Boolean.TRUE),
        new CommandOption("xml",            Boolean.class,  "Print progress using XML.",
                          "Use an XML notation to report progress. Useful when using launcher "+
                          "as part of some other automation.",
                          Boolean.FALSE),
        new CommandOption("interruptible",  Boolean.class,  "Do not let remote users interrupt this command.",
                          "Defaults to true. If false, ensures that this command will run " +
                          "until completion, regardless of whether the remote machine initiates " +
                          "a build itself (which usually terminates any jobs it is running for " +
                          "other peers). Useful for long running tasks (e.g. lighting).",
                          Boolean.FALSE),
        new CommandOption("maxRemote",      Integer.class,  "Maximum number of remote workers.",
                          "Sets the maximum number of remote hosts or workers to launch " +
                          "the command on. The default, -1, implies no limit.",
                          Boolean.TRUE),
        new CommandOption("requires|files", String.class,   "List files to send to remote hosts.",
                          "A comma separated list of files that will be transported to the " +
                          "remote slave before the command is executed. These should be " +
                          "relatively pathed (and will appear at a similar relative position " +
                          "on the remote machine).",
                          Boolean.FALSE),

    };

    /**
     * Shared stream for log; launch sets it before its first log call, so log relies on launch
     * having run.
     */
    private static PrintStream out;

    public static void main(String[] args) {
        System.out.println("Imogen Launcher " + BuildInfo.VERSION + " " +
                "(c) Example Studio 2004-8");
        LoggingOptions loggingOptions = new LoggingOptions();
        // Logging options are installed on the shared logger before any arguments are collected.
        Logger2.getInstance().setOptions(loggingOptions);
        
        LaunchConfig buildOptions = new LaunchConfig();
        // The returned array is what launch treats as the command line to run remotely.
        String [] argArray = collectArguments(buildOptions, null, args, options, true);

        // Asking for help prints the option table for "Launch" and exits with -1 without
        // contacting any slave.
        if (buildOptions.getHelp() != null) {
            Command.printHelp("Launch", options, buildOptions.getHelp());
            System.exit(-1);
        }

        int retVal;

        // With no command words left there is nothing to run, so the exit status is -1.
        if (argArray.length != 0) {
            retVal = launch(argArray, buildOptions, System.out);
        } else {
            retVal = -1;
        }
        System.exit(retVal);
    }

    private static int launch(String[] args, LaunchConfig buildOptions, PrintStream out) {
        Launch.out = out;

        if (buildOptions.isXml()) {
            log("<launcher>");
        }

        // The first word supplies the tool name and the list joined with spaces supplies the
        // command arguments.
        XmlLineList list = new XmlLineList(args);

        String tool = list.takeFirst();

        com.alvilia.imogen.Command command = new com.alvilia.imogen.Command(tool, list.join(" "));

        CommandList commands = new CommandList();
        commands.setTool("");
        commands.add(command);

        // The tool runs its single command with no shell relocation, on a single thread and with
        // no databases; the Report terminal setup is only chosen in xml mode.
        Tool launchTool = new Tool("launch", SendPolicy.Prefer, false);
        launchTool.setCommands(commands);
        launchTool.setRelocation(ShellMode.None);
        launchTool.setThreading(ThreadMode.SINGLE_THREAD);
        launchTool.setDatabases(Collections.EMPTY_LIST);
        if (buildOptions.isXml()) {
            launchTool.setSetup(TtyMode.Report);
        }

        // The environment is named for the current platform, and the team comes straight from the
        // options, so it stays null unless given.
        Environment environment = new Environment("launcher", Platform.getPlatformName());
        environment.setEnvironment("");
        environment.addTool(launchTool);
        environment.setTeam(buildOptions.getTeam());

        // Tool and environment reference each other, and the environment is the only member of the
        // set later handed to the recruiter.
        launchTool.setRule(environment);

        Set tools = new HashSet();
        tools.add(environment);

        Workspace workspace = null;
        int retval = 0;

        try {
            // The workspace is the current directory; the outer finally closes it whatever happens
            // after this point.
            workspace = new Workspace(".");
            BuilderOptions options = new BuilderOptions();
            FinishReportingBuilder builder = new FinishReportingBuilder(workspace, options, buildOptions.isXml());

            if (buildOptions.isXml()) {
                // Each branch opens its attribute and quote, and the log call adds the closing
                // quote: with waitSlaves 0, waitTime 5000 and maxRemote -1 the line is <gather
                // max-remote="-1" time="5000"/>.
                String stopWhen = buildOptions.getWaitSlaves() == 0 ? ("time=\"" +
                        buildOptions.getWaitTime())
                        : ("num-slaves=\"" +
                        buildOptions.getWaitSlaves());
                log("<gather " +
                        "max-remote=\"" + buildOptions.getMaxRemote() + "\" " +
                        stopWhen + "\"/>");
            } else {
                // With maxRemote -1 this prints "Gathering workers for 5000ms"; with 4 it prints
                // "Gathering up to 4 workers for 5000ms".
                System.out.println("Gathering" +
                        (buildOptions.getMaxRemote() == -1 ? ("") : (" up to " + buildOptions.getMaxRemote())) +
                        " workers for " + buildOptions.getWaitTime() + "ms");
            }

            WorkerPool pool = new WorkerPool(builder, 0);
            Recruiter recruiter = new Recruiter(pool, buildOptions.getWorkerFinderOptions());
            recruiter.setTools(tools);
            // Coordinators are pinged before the wait starts, so workers can join the pool while
            // waitForSlaves sleeps.
            recruiter.pingCoordinators();

            waitForSlaves(buildOptions, pool);

            List hosts = new ArrayList();
            for (Iterator itr = pool.getFactory().getHosts().iterator(); itr.hasNext();) {
                WorkerInfo slave = (WorkerInfo) itr.next();
                // Only hosts offering at least one task and not currently busy are kept for
                // launching.
                if (slave.getTaskCount() > 0 && !slave.isBusy()) {
                    hosts.add(slave);
                }
            }

            if (buildOptions.isXml()) {
                log("<hosts>");
                for (Iterator itr = hosts.iterator(); itr.hasNext();) {
                    WorkerInfo slave = (WorkerInfo) itr.next();
                    HostName host = slave.getHost();
                    // Each host appears with its address and task count as attributes and its full
                    // name as text.
                    log("<host address=\"" +
                            host.getAddressText() + "\" " +
                            "threads=\"" + slave.getTaskCount() + "\">" +
                            host.getFullName() +
                            "</host>");
                }
                log("</hosts>");
                log("<events>");            
            } else {
                System.out.println("Found " + hosts);
            }

            try {
                new LaunchContext();

                // One job is built once and the same object is assigned to every selected host.
                Job job = buildFlow(launchTool, workspace, buildOptions);

                for (Iterator itr = hosts.iterator(); itr.hasNext();) {
                    WorkerInfo slave = (WorkerInfo) itr.next();
                    // Only each host's first task is used, so each host runs the command once
                    // regardless of how many tasks it offers; a host without one is skipped.
                    RemoteWorker worker = (RemoteWorker) slave.getFirstTask();
                    if (worker == null) {
                        continue;
                    }
                    
                    if (buildOptions.isXml()) {
                        // In xml mode the launch-report parameter is set before the job is
                        // assigned, and an output observer is attached after.
                        worker.addParameter("reportLaunch", "true");
                    }

                    worker.assign(builder, job);

                    if (buildOptions.isXml()) {
                        worker.addObserver(new HostOutputObserver(worker));
                    }

                    // In serial mode the pool must go idle before the next host gets the job.
                    if (buildOptions.isSerial()) {
                        // We have to wait for this to finish before sending it to the next host.
                        pool.waitForIdle();
                    }

                }

                if (!buildOptions.isXml()) {
                    System.out.println("-----------------");
                }

                // In parallel mode every host has already been assigned, so a single wait covers
                // them all.
                if (!buildOptions.isSerial()) {
                    // Now we have to wait for processings to finish.
                    pool.waitForIdle();
                }
            } finally {
                // Runs even when assignment throws, so plain output always gets its closing
                // separator line and xml output its closing events tag.
                if (!buildOptions.isXml()) {
                    System.out.println("-----------------");
                } else {
                    log("</events>");
                }
            }

            // Closing the recruiter and shutting the pool down are only reached when nothing above
            // threw.
            recruiter.close();
            pool.shutdown();
        } catch (Throwable e) {
            // Any Throwable is reported as escaped XML or as plain text, and the exit status
            // becomes 1.
            if (buildOptions.isXml()) {
                log("<error>" + XmlUtil.escapeXml(e.toString()) + "</error>");
            }else {
                System.out.println("Error: " + e);
            }
            retval = 1;
        } finally {
            // In xml mode the launcher element is closed on every path, including after an error.
            if (buildOptions.isXml()) {
                log("</launcher>");
            }
            if (workspace != null) {
                workspace.close();
            }
        }

        return retval;
    }

    private static void waitForSlaves(LaunchConfig config, WorkerPool pool) throws InterruptedException {
        // With waitSlaves 0 the wait is a plain sleep of waitTime milliseconds; otherwise the loop
        // polls every 100 ms with no time limit, e.g. with waitSlaves 3 until countWorking reports
        // at least 3.
        if (config.getWaitSlaves() == 0) {
            Thread.sleep(config.getWaitTime());
            return;
        }
        // Wait for requisite number of slaves.
        for (int i = 0; i < config.getWaitSlaves(); i = pool.getFactory().countWorking()) {
            Thread.sleep(100);
        }
    }

    /**
     * Synchronized on the Launch class, so concurrent callers each print a whole line in turn.
     */
    protected synchronized static void log(String message) {
        out.println(message);
    }

    /**
     * Constructs a deployable job flow out of a library and
     * individual imdl files.
     *
     * @return the constructed flow job.
     * @throws LocatedException           if parsing fails.
     * @throws BuildRuleException
     */
    private static Job buildFlow(Tool tool, Workspace workspace, LaunchConfig buildOptions)
            throws LocatedException,
            BuildRuleException {

        List libraries = new ArrayList();
        List dependencies = new ArrayList();
        List requires = new LinkedList();

        // An empty string yields no required files; otherwise the text is split on commas without
        // trimming, so "a,b" gives two entries and "a, b" gives "a" and " b".
        if (buildOptions.getRequires().length() > 0) {
            String[] imdl = buildOptions.getRequires().split(",");

            for (int i = 0; i < imdl.length; i++) {
                requires.add(imdl[i]);
            }
        }

        // The tool carries the required files and the interruptible flag before the job is built
        // from it.
        tool.setRequires(requires);
        tool.setInterruptible(buildOptions.isInterruptible());

        // The target name and document text passed to the parser are both fixed to "Launch".
        String target = "Launch";
        String imdlText = "Launch";

        // This debug line goes to standard error on every launch, xml mode included.
        System.err.println("creating parsecontext for: "+target);
        DocumentParser parseContext =
                new DocumentParser(workspace, target, imdlText);

        // The library and dependency lists are passed in empty.
        Job job = new LaunchFileList(parseContext, workspace, libraries, dependencies, tool);
        job.setName(tool.getName());
        // Dependencies are resolved and onStart is called here, before the job is assigned to any
        // worker.
        job.resolveDependencies(parseContext, workspace);
        job.onStart();
        return job;
    }

}
