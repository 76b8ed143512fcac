/*
 * Runs one tool command for a build, either as an in-process builtin found by name in a static
 * table or as an external process started in the context's directory. Process output arrives
 * through onOutput, which drops the tool's skip lines, passes the rest through the tool's error
 * scanner and counts what it writes, so runCommand can tell whether the process printed anything.
 * cancel, called from another thread, destroys the running process and then blocks on the finished
 * semaphore until runCommand releases it after the process ends.
 */
package com.alvilia.imogen.builder.builtin;

import com.alvilia.collect.AddressUtils;
import com.alvilia.collect.PathUtils;
import com.alvilia.collect.SortedArrayMap;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.errors.LaunchException;
import com.alvilia.imogen.exec.BuildContext;
import com.alvilia.imogen.exec.MacroExpander;
import com.alvilia.imogen.exec.ProcessLauncher;
import com.alvilia.imogen.exec.ProcessRunner;
import com.alvilia.imogen.exec.RunningProcess;
import com.alvilia.imogen.scanners.ErrorScanner;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.concurrent.Semaphore;

public class CommandRunner extends ProcessRunner
{
    /**
     * Starts with no permits; runCommand releases one each time an external process ends and
     * cancel acquires it, so cancel returns only after runCommand has stopped using the process.
     */
    private final Semaphore finished = new Semaphore(0);

    private static final org.apache.log4j.h logger = org.apache.log4j.h.a(CommandRunner.class);
    private static SortedArrayMap builtins;

    private String commandLine;
    private BuildContext context;

    private boolean verbose;
    private LogSink output;
    private ErrorScanner errorScanner;
    private int exitCode;
    /**
     * Output lines still to drop, loaded from the tool's skip-line setting at the start of each
     * run.
     */
    private int pendingSkips;
    private boolean cancelled;
    /**
     * Never reset between runs, so runCommand compares it with a snapshot taken before launch.
     */
    private int lineCount;

    /**
     * Builds the name table once; only "echo" gets true as the second BuiltinCommand argument.
     */
    static
    {
        final String builtins[] =
            { "cd", "cp", "mv", "rm", "mkdir", "rmdir", "touch", "echo", "echoln", "echoinclude", "sleep", "print", "fileexists", "direxists" };
        CommandRunner.builtins = new SortedArrayMap(builtins.length);

        for (int i = 0; i < builtins.length; i++)
        {
            final String s = builtins[i];
            CommandRunner.builtins.putValue(s, new BuiltinCommand(s, s.equals("echo")));
        }
    }

    public CommandRunner(final String pAlias)
    {
        super(pAlias);
    }

    public final int run(final BuildContext context, final Tool cp, final boolean verbose, final long timeout, final LogSink logSink)
    {
        return runCommand(context, cp, verbose, timeout, logSink, false);
    }

    /**
     * Besides a builtin's or process's own exit code, it returns 3002 when redirection fails, 3001
     * when the launch fails, 1001 after a cancel, 666 for an internal error and -1234 for I/O or
     * buffer overflow failures. With ignore-fail set, a builtin or process result becomes 0.
     */
    public final int runCommand(final BuildContext context, final Tool cp, final boolean verbose,
            final long timeout, final LogSink logSink, final boolean logLaunch)
    {
        // Stored first because onOutput reads the source file and project root from it.
        this.context = context;
        final LogSink redirected;
        try
        {
            redirected = cp.redirect(context, logSink);
        }
        catch (final IOException ex1)
        {
            try
            {
                if (false)
                {
                    throw (IOException) null;
                }
                if (!cp.isSilent())
                {
                    logSink.append3("Error redirecting : " + ex1.toString() + "/" + ex1.getMessage());
                }
                // Redirection failed, so nothing runs and there is no redirected sink to close.
                return 3002;
            }
            catch (final IOException exx)
            {
                return -1234;
            }
        }
        try
        {
            this.errorScanner = cp.getErrorScanner();
            this.verbose = verbose;
            this.pendingSkips = cp.getSkipLines();
            this.output = redirected;

            try
            {
                final MacroExpander expander = context.getExpander();
                // The program name is expanded and normalized before the builtin lookup, so the
                // lookup matches that form.
                final String fileName = StringList.normalize(expander.expand(cp.getCommand()));
                final String command = expander.expand(cp.getArguments());
                this.commandLine = fileName + " " + command;

                BuiltinCommand bi;
                if ((bi = (BuiltinCommand)CommandRunner.builtins.lookup(fileName)) != null)
                {
                    try
                    {
                        if (logLaunch) logSink.append3("[CP:LAUNCH] " + cp);
                        // Builtins write into the redirected sink, not into logSink.
                        this.exitCode = bi.run(context, command, redirected);
                        if (cp.isIgnoreFail())
                        {
                            this.exitCode = 0;
                        }
                    }
                    catch (final Throwable t)
                    {
                        logger.b(t, t);
                        logSink.append3("builtin_" + cp.getCommand() + ": Internal error: " + t.toString());
                        // Any failure inside a builtin, errors included, is logged and becomes
                        // exit code 666.
                        this.exitCode = 666;
                    }
                    return this.exitCode;
                }
                try
                {
                    String programFilePath = null;

                    // A bare program name is looked up relative to the context first.
                    if (!fileName.contains("/") && !fileName.contains("\\"))
                    {
                        programFilePath = context.resolve(fileName);
                        // Not found there: let the expander find it.
                        if (!(new File(programFilePath)).exists())
                        {
                            programFilePath = expander.findExecutable(fileName);
                        }
                    }
                    else if (PathUtils.isRelative(fileName))
                    {
                        // A relative path with a separator, such as "bin/tool", is resolved
                        // against the context only, with no executable search.
                        programFilePath = context.resolve(fileName);
                    }
                    else
                    {
                        programFilePath = fileName;
                    }

                    final String programCommandPath = PathUtils.toNativeSeparators(programFilePath);
                    // Split on whitespace outside double quotes, and the quotes are dropped, so a
                    // quoted argument that contains spaces stays one argument.
                    final XmlLineList tkz = XmlLineList.parseArgs(command);
                    final String cmd[] = new String[tkz.size() + 1];

                    cmd[0] = programCommandPath;
                    int i = 1;
                    for (final String token : tkz)
                    {
                        cmd[i++] = token.replace("\"", "");
                    }
                    this.cancelled = false;
                    // Clears a permit left by an earlier run so a cancel during this run waits for
                    // this run's release.
                    this.finished.drainPermits();
                    final ProcessLauncher launcher = new ProcessLauncher();
                    launcher.setCommand(cmd);
                    launcher.setEnvironment(expander);
                    launcher.setDirectory(new File(context.getDirectory()));
                    try
                    {
                        this.process = launcher.start();
                    }
                    catch (final IOException ioe)
                    {
                        // Wrapped so the catch below reports it with exit code 3001.
                        throw new LaunchException(ioe);
                    }

                    if (logLaunch) logSink.append3("[CP:LAUNCH] " + cp);
                    // If lineCount is unchanged after the process ends, the process printed no
                    // line that reached the output.
                    final int beforeLines = this.lineCount;
                    try
                    {
                        // Charset.forName is evaluated inside this try, so an unknown charset name
                        // still runs the finally below and then ends in the Throwable catch as
                        // 666.
                        this.exitCode = execute(cmd[0], this.process, timeout, Charset.forName(cp.getCharset()));
                    }
                    finally
                    {
                        // Clearing the process and releasing the permit here lets a cancel waiting
                        // in finished.acquire return.
                        this.process = null;
                        this.finished.release();
                    }

                    if (cp.isIgnoreFail())
                    {
                        this.exitCode = 0;
                    }

                    // Checked after ignore-fail, so a cancelled run reports 1001 even when
                    // failures are ignored.
                    if (this.cancelled)
                    {
                        this.exitCode = 1001;
                    }
                    else if (this.exitCode == 0 || this.exitCode == 3003)
                    {
                        // Success or interrupted: nothing to report.
                    }
                    else if (beforeLines == this.lineCount)
                    {
                        // The process printed nothing, so report the exit code.
                        redirected.append3(cmd[0] + " returned error code " + this.exitCode);
                    }
                    // For example, a process that exits with 2 and prints nothing leaves the line
                    // "<program path> returned error code 2" in the redirected sink and returns 2.
                    return this.exitCode;
                }
                catch (final LaunchException ex2)
                {
                    // Launch failures are reported to logSink, not to the redirected sink.
                    logSink.append3("Error launching '" + fileName + "': Bad filename, working directory, missing executable and/or runtime libraries or path not set?\n" + ex2.toString() + "/" + ex2.getMessage());
                    return 3001;
                }
                catch (final IOException e)
                {
                    logger.b(e);
                    return -1234;
                }
            }
            catch (final BufferOverflowException e)
            {
                logger.b(e);
                return -1234;
            }
            catch (final Throwable exx)
            {
                try
                {
                    if (false)
                    {
                        throw (IOException) null;
                    }
                    // The stack trace goes to logSink one frame per line.
                    logSink.append3("Internal error: " + exx);
                    for (final StackTraceElement ste : exx.getStackTrace())
                        logSink.append3(ste.toString());
                    return 666;
                }
                catch (final IOException ex)
                {
                    ex.printStackTrace();
                    return 666;
                }
            }
        }
        finally
        {
            // Runs for every return after redirection succeeded, builtin and error paths included.
            Tool.closeRedirect(redirected);
        }
    }

    /**
     * Exact lookup of the given name, without the expansion or normalization runCommand applies.
     */
    public static boolean isBuiltin(final String cp)
    {
        return CommandRunner.builtins.containsKey(cp);
    }

    /**
     * The first pendingSkips lines are dropped; only lines actually appended raise lineCount.
     */
    @Override
    public final void onOutput(final String tell) throws IOException
    {
        if (this.pendingSkips == 0)
        {
            try
            {
                String message = tell;
                if (this.errorScanner != null)
                {
                    // The scanner may rewrite the line using the source file, the project root and
                    // the verbose flag.
                    message = this.errorScanner.parseError(message, this.context.getSourceFile(), this.context.getProject().getRootDir(), this.verbose);
                }
                this.lineCount++;
                this.output.append3(message);
            }
            catch (final Exception tw)
            {
                // I/O errors go to the caller; other exceptions become an "Internal Error" line in
                // the output that lineCount does not count.
                if (tw instanceof IOException)
                {
                    throw (IOException)tw;
                }
                this.output.append3("Internal Error: " + tw.toString());
            }
        }
        else
        {
            this.pendingSkips--;
        }
    }

    /**
     * Holds the inherited lock throughout; with no process running it only calls super.cancel.
     */
    @Override
    public final void cancel()
    {
        synchronized (this.lock)
        {
            final RunningProcess processHandler = this.process;
            if (processHandler != null)
            {
                this.cancelled = true;
                processHandler.destroy();

                // Close the process output so the reading side can finish.
                try
                {
                    processHandler.getOutput().close();
                }
                catch (final IOException ex)
                {
                    ex.printStackTrace();
                }
                this.process = null;
                try
                {
                    // Blocks until runCommand releases the permit after the process ends.
                    this.finished.acquire();
                }
                catch (final InterruptedException ex)
                {
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
            super.cancel();
        }
    }

    @Override
    public String toString()
    {
        // Only the name until a first runCommand sets the command line.
        return (this.commandLine == null) ? this.name : (this.name + ": " + this.commandLine);
    }

    /**
     * Prints a three-column table of the builtins to standard output, one row per table entry
     * after the two header rows.
     */
    public static void printHelp()
    {
        System.out.println();
        printRow("Command", "Arguments", "Description");
        printRow("-------", "---------", "-----------");
        for (final BuiltinCommand thiz : (Collection<BuiltinCommand>) CommandRunner.builtins.values())
        {
            printRow(thiz.getName3(), thiz.getSyntax(), thiz.getDescription());
        }
    }

    /**
     * Pads the first two columns to widths 14 and 28 so the description column lines up.
     */
    private static void printRow(String command, String arguments, final String description)
    {
        command = AddressUtils.padRight(command, 14);
        arguments = AddressUtils.padRight(arguments, 28);
        System.out.println(command + arguments + description);
    }
}
