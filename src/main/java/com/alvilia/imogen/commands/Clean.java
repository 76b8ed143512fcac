/*
 * Runs the clean command from the command line. main checks the arguments against the option
 * table, turns them into a key-value configuration and builder options, and passes both to
 * runClean. runClean opens the workspace and queues a stale-file task ahead of an outputs job on a
 * BuildRunner. It then runs them and prints either the failing result or how many files went. A
 * locked workspace ends the run with -1 before any job is created, and a listener, when present,
 * hears of any failing result and then of completion.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.CommandOption;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.BuilderOptions;
import com.alvilia.imogen.builder.KeyValuePair;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job.CleanOutputsJob;
import com.alvilia.imogen.builder.job.CleanStaleFilesTask;
import com.alvilia.imogen.error.WorkspaceLockedException;

/**
 * Implements the clean command. Attempts to clean
 * all target outputs, as well as providing a gross clean.
 */
public class Clean extends BuildCommand{

    /**
    * Command line options.
    */
    private static CommandOption[] options = new CommandOption[]{
        helpOption,
        new CommandOption("verbose",            Boolean.class,  "Enable verbose output.",              
                          "Print all phases and complete command line arguments despatched.",                                   Boolean.FALSE),
        new CommandOption("quiet",              Boolean.class,  "Stop all TTY.",
                          "Stop almost all use of System.out - useful to log specific nonstandard events when debugging. Build window remains unaffected.", Boolean.TRUE),
        new CommandOption("verboseRules",       Boolean.class,  "Enable verbose output from rule searching.",     
                          "Shows the search taken through rule sets for each target. Useful for debugging rules.",              Boolean.TRUE),
        new CommandOption("time",               Boolean.class,  "Report how long Imogen took",         
                          "Display in milliseconds the time taken for the build (whether it is successful or not).",            Boolean.FALSE),
        new CommandOption("window",             Boolean.class,  "Display a window showing the progress.",  
                           "Brings up an SWT based dialog showing the output & progress of the build as well as a cancel button. Requires the SWT libraries which are part of Eclipse. You can download these separately for Windows, Linux and Mac OS platforms from http://www.eclipse.org under 'SWT Binary and Source'", 
                           Boolean.FALSE),
        new CommandOption("workspace",          String.class,   "Sets the root directory of the workspace.",            
                          "Sets the root directory of the workspace.",                                                         Boolean.TRUE),
        new CommandOption("configDirPrefix",    String.class,   "Set the prefix used for intermediate directories.",                                                                                                 
                          "Sets the prefix used to generate the internal variable $(configuration.directory) - normally \".imogen\"/.", Boolean.FALSE),
        new CommandOption("keepWindowOpen",     Boolean.class,  "Keep window open after completion.",  
                          "Keeps the window open after completion, waiting for the user to click close.",                      Boolean.FALSE),
        new CommandOption("deleteReadOnly",     Boolean.class,  "Delete read only intermediates",  
                          "Automatically delete any intermediates (outputs from jobs) that exist and are not writable. "+
                          "Can help when things go from being stored in SCM to being generated.",                              Boolean.FALSE)
    };

    /**
    * Main
    * @param args command line arguments
    */
    public static void main(String[] args) {
        System.out.println("Imogen Cleaner " + BuildInfo.VERSION + " " +
                           "(c) Example Studio 2004-8");
        // Arguments are checked against the option table before any configuration is created from
        // them.
        Clean.requireArguments(Clean.class, args, options);
        // The raw args are parsed twice, once here into the key-value configuration and once below
        // into builder options under the command name "Clean", because runClean needs both.
        KeyValuePair config = Clean.createConfiguration(args);
        int retval = runClean(config, parseBuildOptions("Clean", config, args, options));
        // The value returned by runClean becomes the process exit status: -1 for a locked
        // workspace, 0 for any run that got past the lock.
        System.exit(retval);
    }

    /**
     * Run the build and return exit status.
     *
     * @param options build configuration.
     * @return build return value. -1 if the workspace is locked, otherwise 0.
     */
    private static int runClean(KeyValuePair config, BuilderOptions options) {
        CommandResult result;

        unlockAssistant();

        Workspace workspace;
        try {
            // Opening the workspace with the configured path and mode is what detects the lock, so
            // applyOptions is only reached once the workspace is open.
            workspace = new Workspace(options.getWorkspace(), options.getWorkspaceMode());
            workspace.applyOptions(options);
        } catch (Exception ex) {
            // The Workspace constructor throws WorkspaceLockedException undeclared; any other
            // failure goes on up.
            if (!(ex instanceof WorkspaceLockedException))
                throw ex;
            // The lock is reported on standard output rather than the error stream, and the method
            // returns before a BuildRunner exists, so there is nothing to clean up.
            System.out.println("Workspace is locked");
            return -1;
        }        
        
        BuildRunner build = null;
        // Nothing below assigns retval, so every run that reaches this point returns 0; a job
        // failure shows only in the printed error and the listener call.
        int retval = 0;
        
            build = new BuildRunner(workspace, config, options, timer, "Cleaning");
            // The stale-file task is added before the outputs job, so it is queued first on the
            // runner.
            build.addJob(new CleanStaleFilesTask());
            build.addJob(new CleanOutputsJob());
            // runJobs returns null on success and a CommandResult on failure; a failure is printed
            // on the configured error stream prefixed by the configuration key, then forwarded to
            // the listener if one is attached.
            if ((result = build.runJobs()) != null) {
                options.getErrorStream().println(config.getKey() + ": error: " + result);
                if (build.getListener() != null) {
                    build.getListener().onResult(result);
                }
            } else {
                // After a successful run the running count is reported as the number of deleted
                // files: 0 prints "All targets clean.", while 3 prints "All targets cleaned, 3
                // files deleted."
                if (build.getRunningCount() == 0) {
                    System.out.println("All targets clean.");
                } else {
                    System.out.println("All targets cleaned, " + build.getRunningCount() + " files deleted.");
                }
            }            
            // Cleanup and closing the build context happen on both the success and the error path,
            // and both come before the listener is told the run has finished.
            build.cleanup();
            build.getContext().close();
            if (build.getListener() != null) {
                build.getListener().onFinished(false);
            }
    
        return retval;
    }
}
