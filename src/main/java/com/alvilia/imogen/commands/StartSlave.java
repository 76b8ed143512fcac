/*
 * Starts or stops a build slave from the command line. With the single argument --stop, it signals
 * a running slave to stop and polls every 200 ms; once fifty polls pass, it logs a fatal error,
 * sends a thread dump through CrashReporter and logs the dump while it keeps waiting. Otherwise it
 * builds Options from user settings, then central settings, then command-line switches, each
 * applied in turn to the same object, and creates and starts the Slave. The switch table is also
 * exposed to other code.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.CommandOption;
import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.slave.FileCache;
import com.alvilia.imogen.slave.Options;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.CrashReporter;
import com.alvilia.util.Formats;
import com.alvilia.util.XmlLineList;

import java.io.IOException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Logger;

@SuppressWarnings({"PMD.SystemPrintln"})
public class StartSlave extends Command {

    private static final Logger log = Logger.getLogger(StartSlave.class);

    // Switches are tried in this order when arguments are parsed, and the first one that accepts
    // an argument wins.
    private static final CommandOption[] switches = {
        helpOption,
        // UI Options
        new CommandOption("monitor", Boolean.class, "Add system tray icon.",
                          "Enable a system tray icon on platforms that support it.", false),
        // Job management
        new CommandOption("coordinator", String.class, "Slave worker coordinator.",
                          "IP address of the machine used to co-ordinate this slave.", false),
        new CommandOption("numWorkers", Integer.class, "Number of local workers.",
                          "Manually specify the number of local worker threads to launch. " +
                              "Defaults to number of CPUs.", false),
        // Cache configuration
        new CommandOption("localCache|directory", String.class, "Directory to store cache.",
                          "Directory to store cached files sent by master builders. " + "Default = " +
                              FileCache.getDefaultDirectory(), true),
        new CommandOption("localCacheMB", Integer.class, "Size of cache in megabytes.",
                          "Maximum size of cache in megabytes. " +
                              "This value is only enforced before and after each build, so may be exceeded whilst a build is taking place." +
                              " Default = 1024 (1GB)", false),
        // Resource limitations
        new CommandOption("minimumFreeDiskSpaceMB", Integer.class, "Minimum free space on disk megabytes.",
                          "The minimum amount of free space required for jobs to be launched in megabytes.", false),
        new CommandOption("minimumFreeMemoryMB", Integer.class, "Minimum free RAM in megabytes.",
                          "The minimum amount of free physical RAM required for jobs to be launched in megabytes.", false),
        new CommandOption("maxLoadPercent", Integer.class, "Maximum CPU load for this slave to accept jobs.",
                          "The maximum amount of used CPU time that is allowed before this slave will not issue new jobs.",
                          false),
        // subst drive
        new CommandOption("localWorkspace|directory", String.class,
                          "Directory to build in (Windows only).",
                          "The directory to create a workspace in on Windows (will be mapped to I:\\). " +
                              "This should be the same drive as the cache for best results.", true),
        new CommandOption("mapDrive|letter", String.class, "Drive to map (Windows only).",
                          "The local drive letter to use whilst building. Default = I", true),
        // Logging
        new CommandOption("verbose", Boolean.class, "Enable verbose output.",
                          "Show files as they are received and sent. May generate large logs files!", false),
        new CommandOption("verboseLogging", Boolean.class, "Show classname/method/linenum in log",
                          "Show imogen classname/method/linenum in the log file", false),
        new CommandOption("team", String.class, "Choose team to participate in.",
                          "Specifies a team to receive jobs from. Will ignore job requests" + 
                          " which do not specify the same team.", false),
        new CommandOption("kickSnClm", Boolean.class, "Automatically start SN CLM.",
                          "Automatically start SN System's CLM (by launching pspsnc). Works " +
                              "around the CLM timeout issue when using SN's PSP compiler.", true),
        new CommandOption("killMsPdbSrv", Boolean.class, "Automatically kill mspdbsrv.exe.",
                          "Attempts to workaround an intermittent problem with MSVC8, " +
                              "which manifests itself as random C1033 errors, by kills " +
                              "mspdbsrv.exe before running jobs.", true),
        new CommandOption("waitIdle", Boolean.class, "Wait for user input to be idle before starting jobs.",
                          "Wait for 5 seconds of user input idleness before accepting or issuing jobs. " +
                              "Avoids the mouse jerking when artists are tweaking UVs :).", false),
        new CommandOption("dedicated", Boolean.class, "Mark this slave as dedicated.",
                          "Mark this machine as dedicated - jobs marked as 'multi-thread-dedicated' "
                              + "will run on multiple CPUs on this machine.", true),
        new CommandOption("remoteAdmin", Boolean.class, "Enable web-based adminstration.",
                          "Enable a web-based interface (using JMX) to allow local and remote " +
                              "users to monitor and configure this slave.", true),
        new CommandOption("remoteAdminPort", Integer.class, "The port to run the remote admin server on.",
                          "Defines the TCP port used by the remote admin HTTP server.", true),

    };

    // Options built by the constructor and passed to Slave.create.
    private Options options;

    // Static, so main can hand the arguments to the no-argument constructor, which reads them when
    // parsing switches.
    private static String[] args;
    private Slave slave;

    public static void main(String[] args) {
        // --stop must be the only argument; with other arguments it takes the normal start path,
        // where it is ignored as an unknown switch.
        if (args.length == 1 && args[0].equals("--stop")) {
            try {
                log.info("** Shutdown Signalled **");
                // The loop below polls until no slave instance exists.
                Slave.stopIfRunning();

                // Fifty polls of 200 ms give the 10 seconds named in the error message.
                int i = 50;
                while (Slave.isInstanceCreated()) {
                    // i-- equals zero on only one check, so the report and dump happen once, after
                    // fifty sleeps; the loop keeps polling after that with no time limit.
                    if (i-- == 0) {
                        String err = "Slave did not shutdown within 10 seconds! - state=" +
                            Slave.getInstance().getStateMachine();
                        log.fatal(err);

                        XmlLineList threadDump = threadDump();

                        // tell somebody how we stopped the slave
                        CrashReporter.sendReport(err, threadDump.join("\n"));

                        for (Object line : threadDump) {
                            log.warn(line);
                        }
                    }

                    Thread.sleep(200);
                }
            }
            catch (Throwable t) {
                // Any failure, including an interrupt during sleep, is printed, and main then
                // returns.
                t.printStackTrace();
            }

            return;
        }

        // Live to fight another day...
        StartSlave.args = args;
        try {
            // The constructor does all the work, including starting the slave, and the instance
            // itself is not kept.
            new StartSlave();
        }
        catch (Throwable t) {
            // Any startup failure is logged as fatal, and the exit message below is logged either
            // way.
            log.fatal("Error running slave", t);
        }

        log.info("** Slave Exiting **");
    }

    // Lists each live thread in the caller's thread group, including its subgroups, as a name line
    // followed by that thread's formatted stack.
    private static XmlLineList threadDump() {
        XmlLineList result = new XmlLineList();

        ThreadGroup rootThreadGroup = Thread.currentThread().getThreadGroup();

        // Grow the array until every thread of the group fits.
        int capacity = 50;
        Thread[] threads;
        int count;

        while (true) {
            threads = new Thread[capacity];
            count = rootThreadGroup.enumerate(threads);

            // A count below the array size proves every thread fit; a full array may have cut some
            // off, so it retries with count plus ten, e.g. 50 threads found in 50 slots gives a
            // retry with 60.
            if (count < capacity) {
                break;
            }

            capacity = count + 10;
        }

        for (int i = 0; i < count; i++) {
            Thread thread = threads[i];

            // A thread that has ended since enumeration yields an empty stack rather than an
            // error.
            StackTraceElement[] stack = thread.getStackTrace();
            result.add(thread.getName() + ":");
            result.add(Formats.formatStackTrace(stack));
        }

        return result;
    }


    // Builds the options in layers and starts the slave; the static args must be set before this
    // runs.
    public StartSlave() throws IOException, InstanceAlreadyExistsException, MBeanRegistrationException, MalformedObjectNameException, NotCompliantMBeanException {
        options = new Options();

        // Apply user settings (if any)
        Settings2 userOptions = new Settings2();
        // User settings are applied first, so later layers applied to the same Options can change
        // what they set.
        userOptions.applyTo(options, "slave");

        // Apply centrally distributed settings (if any)
        Settings2 centralOptions = GlobalOptions.getInstance().getCentralConfiguration();

        // Central settings are optional and are skipped when none are available.
        if (centralOptions != null) {
            centralOptions.applyTo(options, "slave");
        }

        XmlLineList argList = new XmlLineList(args);
        // On each pass, the first switch definition that parses takes its arguments from the front
        // of the list; when none match, the front token is dropped with a warning, so an unknown
        // token cannot stall the loop.
        while (!argList.isEmptyList()) {
            boolean found = false;

            for (CommandOption switchDef : switches) {
                if (switchDef.parse(argList, options)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                log.warn("Ignoring unknown switch " + argList.takeFirst());
            }
        }

        // Help is checked only after all switches are parsed; it is then printed and the process
        // exits before any slave is created.
        if (options.getHelp() != null) {
            Command.printHelp(StartSlave.class.getName(), switches, options.getHelp());
            System.exit(0);
        }

        slave = Slave.create(options);
        slave.start();
    }

    // Gives other code the same switch table that is used for parsing here.
    public static CommandOption[] getSwitches() {
        return switches;
    }
}
