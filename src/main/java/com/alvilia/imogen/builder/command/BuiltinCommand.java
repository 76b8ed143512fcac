package com.alvilia.imogen.builder.command;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.WildcardFilter;
import com.alvilia.imogen.exec.Workspace;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * BuiltinCommand Class:
 * Encapsulates builtin commands used by imogen to perform
 * common one-liner filesystem tasks.
 * 
 */
public class BuiltinCommand implements Comparable
{
    String syntax, description;
    private boolean splitArgs;

    private Method builtinMethod;

    private String name;

    /**
     * Finds the actual method to run for a given builtin command verb.
     * 
     * @param builtinName
     *            The verb of the builtin.
     * @param splitArguments
     *            if true, the command line is passed to the builtin as a
     *            single argument
     */
    BuiltinCommand(String builtinName, boolean splitArguments)
    {
        name = builtinName;
        splitArgs = splitArguments;
        // getMethods() sees only public methods, and the first name match wins whatever its
        // signature. A builtin must therefore be public static and take exactly (Workspace,
        // String[], LineWriter), or the probe below fails when invoked.
        Method[] allMethods = BuiltinCommand.class.getMethods();
        for (Method m : allMethods)
        {
            if (m.getName().equals("builtin_" + builtinName))
            {
                builtinMethod = m;
                break;
            }
        }
        if (builtinMethod == null)
        {
            throw new BuildException("Couldn't find built in command " + builtinName);
        }
        // A null args array is the convention every builtin answers by writing only its usage
        // lines and returning. This probe runs once per command, with no workspace. The
        // MessageWriter must fill syntax and description from those writes, since the checks below
        // reject the command if either is still null. The probe's return value is ignored, so
        // builtin_xslt answering 2003 here is harmless.
        invokeBuiltin(null, null, new MessageWriter(this));
        // Check the syntax and description are set.
        if (syntax == null)
        {
            throw new BuildException("Syntax not defined for built in command " + builtinName);
        }
        if (description == null)
        {
            throw new BuildException("Description not defined for built in command " + builtinName);
        }
    }

    /**
     * Enables execution of built in commands by the command to be called being
     * run through a generic interface equivalent to command line arguments.
     * 
     * @param workspace
     *            the current workspace
     * @param commandLine
     *            the raw command line
     * @param out
     *            where any messages encountered are written to
     * @return the result of the command
     */
    final int execute(Workspace workspace, String commandLine, LineWriter out)
    {
        String[] args;
        // When splitArgs is true, the whole raw line is passed as the only argument, without quote
        // stripping.
        if (!splitArgs)
        {
            // A line with no arguments gives an empty array, not null. Null is reserved for the
            // usage probe.
            args = XmlLineList.parseArgs(commandLine).toArray();
            for (int index = 0; index < args.length; ++index)
            {
                // Every double quote is removed after parsing, including quotes inside an
                // argument.
                args[index] = args[index].replaceAll("\"", "");
            }
        }
        else
        {
            args = new String[]
            {
                commandLine
            };
        }
        return invokeBuiltin(workspace, args, out);
    }

    /**
     * The method to resolve the builtin command.
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            the arguments
     * @param out
     *            where the output goes to
     * @return the result of the builtin
     */
    private int invokeBuiltin(Workspace workspace, String[] args, LineWriter out)
    {
        Object[] params = new Object[]
        {
            workspace, args, out
        };
        try
        {
            // The builtins are static, so the target is null. The Integer cast requires every
            // builtin to return int.
            return (Integer) builtinMethod.invoke(null, params);
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            // Unwraps the builtin's own exception, such as an IOException from builtin_print or an
            // IllegalArgumentException from a negative sleep. It becomes the direct cause of the
            // RuntimeException instead of staying hidden inside an InvocationTargetException.
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Usage: cp <from> <to>
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            the arguments
     * @param out
     *            where the output goes to
     * @return the result of the builtin
     */
    public static int builtin_cp(Workspace workspace, String[] args, LineWriter out)
    {
        // Failure codes in this class: 2001 for a missing path, 2002 for a failure to write or
        // delete, 2003 for bad arguments, 2004 for a failed rename. 0 is success.
        if (args == null)
        {
            out.writeLine("<source> <destination>");
            out.writeLine("Copies a file, overwriting the destination if it exists.");
            return 0;
        }
        if (args.length < 2)
        {
            // Any extra arguments are switches, which apply only when the source is a directory.
            // For a single-file copy they are ignored.
            out.writeLine("Wrong number of arguments to builtin cp (" + new XmlLineList(args).join(",")
                    + "), should be <from> <to> [switches]");
            return 2003;
        }
        File sourceFile = null;
        boolean directoryCopy = false;
        sourceFile = new File(FileUtil.resolve(workspace.getCurrentDir(), args[0]));
        // A path that exists but is neither a regular file nor a directory falls through to the
        // "No such file" error.
        if (sourceFile.exists() && sourceFile.isDirectory())
        {
            directoryCopy = true;
        }
        else if (sourceFile.exists() && sourceFile.isFile())
        {
            directoryCopy = false;
        }
        else
        {
            out.writeLine("Cannot copy '" + args[0] + "': No such file or directory");
            return 2001;
        }

        if (!directoryCopy)
        {
            // Only the destination's parent is created here. copyFile then recreates the file
            // itself.
            String destPath = FileUtil.resolve(workspace.getCurrentDir(), args[1]);
            try
            {
                FileUtil.createDirectory(FileUtil.directoryName(destPath));
            }
            catch (Exception e)
            {
                out.writeLine("Failed to copy '" + args[0] + "' to '" + args[1] + "': " + e.toString());
                return 2002;
            }
            int result = copyFile(sourceFile, new File(destPath), out);
            if (result == 0)
            {
                out.writeLine("'" + args[1] + "' copied");
            }
            return result;
        }

        boolean copyEmpty = false;
        boolean copySubDirs = false;
        boolean quiet = false;
        FileCopier fileCopier = new FileCopier();
        String switches = "";

        fileCopier.setRecursive(false);

        // Filter modes: 0 none, 1 include extension, 2 exclude extension,
        // 3 include path, 4 exclude path, 5 include wildcard, 6 exclude wildcard.
        for (int argIndex = 2; argIndex < args.length; argIndex++)
        {
            String tempArgSubstring = args[argIndex];
            // Switches are recognised by their first four characters only, case-insensitively.
            // Whatever follows is the switch's value.
            if (args[argIndex].length() > 4)
            {
                tempArgSubstring = tempArgSubstring.substring(0, 4);
            }
            boolean validSwitch = true;
            if (tempArgSubstring.compareToIgnoreCase("/s") == 0)
            {
                copySubDirs = true;
                fileCopier.setRecursive(true);
            }
            else if (tempArgSubstring.compareToIgnoreCase("/e") == 0)
            {
                copyEmpty = true;
            }
            else if (tempArgSubstring.compareToIgnoreCase("/q") == 0)
            {
                quiet = true;
            }
            else if (tempArgSubstring.compareToIgnoreCase("/iw:") == 0)
            {
                // Only the two wildcard switches set the copier's mode, so at most one of them is
                // accepted. Extension and path filters can be added any number of times and leave
                // the mode at 0.
                if (fileCopier.getMode() != 0)
                {
                    out.writeLine("Cannot copy directory '" + args[0]
                            + "': Must not specify more than one wildcard switch per copy command.");
                    return 2003;
                }
                fileCopier.setMode(5);
                // substring(3) keeps the colon, so "/iw:*.txt" passes ":*.txt". The four-letter
                // forms use substring(4), so "/iec:txt" also passes ":txt". Both forms hand
                // addFilter the same text and differ only in the third argument.
                String ext = args[argIndex].substring(3);
                fileCopier.addFilter(ext, 5, true);
            }
            else if (tempArgSubstring.compareToIgnoreCase("/ew:") == 0)
            {
                if (fileCopier.getMode() != 0)
                {
                    out.writeLine("Cannot copy directory '" + args[0]
                            + "': Must not specify more than one wildcard switch per copy command.");
                    return 2003;
                }
                fileCopier.setMode(6);
                String ext = args[argIndex].substring(3);
                fileCopier.addFilter(ext, 6, true);
            }
            else if (tempArgSubstring.compareToIgnoreCase("/ie:") == 0)
            {
                String ext = args[argIndex].substring(3);
                fileCopier.addFilter(ext, 1, false);
            }
            else if (tempArgSubstring.compareToIgnoreCase("/ee:") == 0)
            {
                String ext = args[argIndex].substring(3);
                fileCopier.addFilter(ext, 2, false);
            }
            else if (tempArgSubstring.compareToIgnoreCase("/iec") == 0)
            {
                String ext = args[argIndex].substring(4);
                fileCopier.addFilter(ext, 1, true);
            }
            else if (tempArgSubstring.compareToIgnoreCase("/eec") == 0)
            {
                String ext = args[argIndex].substring(4);
                fileCopier.addFilter(ext, 2, true);
            }
            else if (tempArgSubstring.compareToIgnoreCase("/ip:") == 0)
            {
                String path = args[argIndex].substring(3);
                fileCopier.addFilter(path, 3, false);
            }
            else if (tempArgSubstring.compareToIgnoreCase("/ep:") == 0)
            {
                String path = args[argIndex].substring(3);
                fileCopier.addFilter(path, 4, false);
            }
            else if (tempArgSubstring.compareToIgnoreCase("/ipc") == 0)
            {
                String path = args[argIndex].substring(4);
                fileCopier.addFilter(path, 3, true);
            }
            else if (tempArgSubstring.compareToIgnoreCase("/epc") == 0)
            {
                String path = args[argIndex].substring(4);
                fileCopier.addFilter(path, 4, true);
            }
            else
            {
                validSwitch = false;
            }
            if (!validSwitch)
            {
                // The message shows only the four-character key, not the whole argument.
                out.writeLine("Cannot copy directory '" + args[0] + "': Invalid switch '" + tempArgSubstring + "'");
                return 2003;
            }
            switches += tempArgSubstring + " ";
        }

        // /s and /e choose different copy paths (copyFiles with recursion versus copyDirectory),
        // so they cannot be combined. /e also excludes a wildcard mode.
        if (copySubDirs && copyEmpty)
        {
            out.writeLine("Cannot copy directory '" + args[0] + "': Must not specify /s and /e concurrently.");
            return 2003;
        }
        if (copyEmpty && fileCopier.getMode() != 0)
        {
            out.writeLine("Cannot copy directory '" + args[0] + "': Must not specify wildcard switch with /e concurrently.");
            return 2003;
        }
        String sourcePath = FileUtil.resolve(workspace.getCurrentDir(), args[0]);
        File sourceDir = new File(sourcePath);
        String destPath = FileUtil.resolve(workspace.getCurrentDir(), args[1]);
        File destDir = new File(destPath);
        // /e alone selects copyDirectory. Every other switch combination goes through copyFiles,
        // and /q turns off per-file messages in either.
        if (copyEmpty)
        {
            return fileCopier.copyDirectory(sourceDir, destDir, out, !quiet);
        }
        else
        {
            return fileCopier.copyFiles(sourceDir, destDir, out, !quiet);
        }
    }

    /**
     * Copies one regular file to another. If the destination file already
     * exists it will be overwritten. If it does not it will be created.
     * 
     * @param source
     *            the file to be copied - this must exist
     * @param dest
     *            where to copy
     * @param out
     *            where to write errors if any occur
     * @return 0 if successful
     */
    public static int copyFile(File source, File dest, LineWriter out)
    {
        // Checked before anything is deleted, so a read-only destination is left untouched. The
        // result of the delete below is not checked. createNewFile then fails with an IOException,
        // or the stream open does.
        if (dest.exists() && !dest.canWrite())
        {
            out.writeLine("Failed to copy '" + source + "' to '" + dest + "': File is not writable (read only?)");
            return 2002;
        }
        // Try to copy the file.
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try
        {
            if (dest.getCanonicalFile().equals(source.getCanonicalFile()))
            {
                return 0;
            }
            if (dest.exists())
            {
                dest.delete();
            }
            dest.createNewFile();

            // Each pass reopens both channels from scratch, so a failed attempt never resumes part
            // way. Only InternalError is retried, at most five attempts in all. An IOException at
            // any point leaves through the outer catch with 4001, without a retry.
            for (int trynum = 5;;)
            {
                try
                {
                    inChannel = new FileInputStream(source).getChannel();
                    outChannel = new FileOutputStream(dest).getChannel();
                    
                    long size = inChannel.size();
                    long total = 0;
                    while (size > 0)
                    {
                        // Transfers are capped at 10 MiB (10,485,760 bytes) per call. A 25 MiB
                        // file takes three calls of 10, 10 and 5 MiB, each written at offset
                        // total.
                        long chunk = Math.min(size, 10 * 1024 * 1024);
                        long actual;
                        actual = outChannel.transferFrom(inChannel, total, chunk);
                        total += actual;
                        size -= actual;
                    }
                    break;
                }
                catch (InternalError ie)
                {
                	try
                	{
                		// Runs a collection and pauses 10 ms before the next attempt. An interrupt
                		// only cuts the pause short.
                		System.gc();

                		Thread.sleep(10);
                	}
                	catch (InterruptedException e)
                	{
                		e.printStackTrace();
                	}
                	
                    // Retry a limited number of times.
                    if (--trynum == 0)
                    {
                        out.writeLine("Failed to copy '" + (Object) source + "' to '" + (Object) dest + "': "
                                + "" + ie.toString());
                        return 666;
                    }
                }
                finally
                {
                    IoUtils.closeQuietly(inChannel);
                    IoUtils.closeQuietly(outChannel);
                    // Nulling the channels after closing keeps this finally from closing the
                    // previous attempt's channels a second time if the next attempt fails while
                    // opening its streams.
                    inChannel = null;
                    outChannel = null;
                }
            }
        }
        catch (IOException e)
        {
            out.writeLine("Failed to copy '" + source + "' to '" + dest + "': " + e.getMessage());
            return 4001;
        }
        return 0;
    }

    public static int builtin_cd(Workspace workspace, String[] args, LineWriter out)
    {
        if (args == null)
        {
            out.writeLine("[<path>]");
            out.writeLine("Changes directory to that specified or (if no arguments "
                    + "are given) prints the current absolute working directory to standard output.");
            return 0;
        }
        if (args.length == 0)
        {
            // With no arguments, prints the absolute current directory instead of changing it.
            out.writeLine(workspace.resolve("."));
            return 0;
        }
        // The directory is resolved against the current workspace directory and stored as an
        // absolute path.
        File dir = new File(workspace.resolve(args[0]));
        if (!dir.exists())
        {
            out.writeLine("Directory " + dir + " not found");
            return 2001;
        }
        if (!dir.isDirectory())
        {
            out.writeLine(dir + " is not a directory");
            return 2001;
        }
        workspace.changeDirectory(dir.getAbsolutePath());
        return 0;
    }

    public static int builtin_echo(Workspace workspace, String[] args, LineWriter out)
    {
        if (args == null)
        {
            out.writeLine("<message>");
            out.writeLine("Prints a message to standard output (may be redirected by <pipe>).");
            return 0;
        }
        // Arguments are joined with single spaces. An empty array prints an empty line.
        StringBuilder line = new StringBuilder(200);
        for (String arg : args)
        {
            if (line.length() > 0)
            {
                line.append(' ');
            }
            line.append(arg);
        }
        out.writeLine(line.toString());
        return 0;
    }

    public static int builtin_echoinclude(Workspace workspace, String[] args, LineWriter out)
    {
        if (args == null)
        {
            out.writeLine("<filename> [<filename>]+");
            out.writeLine("Prints '#include \"filename\"' to standard output for each argument on the command-line "
                    + "(may be redirected by <pipe>).");
            return 0;
        }
        if (args.length == 0)
        {
            out.writeLine("No arguments to builtin echoinclude");
            return 2003;
        }
        for (String arg : args)
        {
            out.writeLine("#include \"" + arg + "\"");
        }
        return 0;
    }

    public static int builtin_xslt(Workspace workspace, String[] args, LineWriter out)
    {
        // Unlike the other builtins, a wrong argument count prints the usage lines as well and
        // returns 2003, and the null probe also gets 2003.
        if (args == null || args.length != 3)
        {
            out.writeLine("<xsl file> <xml file> <output file>");
            out.writeLine("Performs an XSLT transformation on <xml file> and puts results in <output file>");
            return 2003;
        }

        File xslFile = new File(workspace.resolve(args[0]));
        File inFile = new File(workspace.resolve(args[1]));
        File outFile = new File(workspace.resolve(args[2]));

        if (!xslFile.exists())
        {
            out.writeLine("Cannot find XSL file: " + xslFile.getAbsolutePath());
            return 3005;
        }

        if (!inFile.exists())
        {
            out.writeLine("Cannot find XML file: " + inFile.getAbsolutePath());
            return 3005;
        }

        // The output's parent directory must already exist. It is not created here.
        if (!outFile.getParentFile().exists() || !outFile.getParentFile().canWrite()
                || (outFile.exists() && !outFile.canWrite()))
        {
            out.writeLine("Cannot write output file: " + outFile.getAbsolutePath());
            return 2002;
        }

        TransformerFactory tFactory = TransformerFactory.newInstance();
        StreamSource xslStreamSource = new StreamSource(xslFile);
        Transformer transformer;
        try
        {
            transformer = tFactory.newTransformer(xslStreamSource);
            transformer.transform(new StreamSource(inFile), new StreamResult(outFile));
        }
        catch (TransformerConfigurationException e)
        {
            e.printStackTrace();
            return 1;
        }
        catch (TransformerException e)
        {
            e.printStackTrace();
            return 1;
        }

        return 0;
    }

    public static int builtin_echoln(Workspace workspace, String[] args, LineWriter out)
    {
        if (args == null)
        {
            out.writeLine("<line> [<line>]+");
            out.writeLine("Prints each argument on the command line as a separate "
                    + "line to standard output (may be redirected by <pipe>).");
            return 0;
        }
        for (String arg : args)
        {
            out.writeLine(arg);
        }
        return 0;
    }

    /**
     * Usage: mkdir <path>
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            the arguments
     * @param out
     *            where the output goes to
     * @return the result of the builtin
     */
    public static int builtin_mkdir(Workspace workspace, String[] args, LineWriter out)
    {
        if (args == null)
        {
            out.writeLine("<directory>");
            out.writeLine("Creates the named directory, including any necessary but nonexistent parent directories.");
            return 0;
        }
        if (args.length != 1)
        {
            out.writeLine("Wrong number of arguments to builtin mkdir (" + new XmlLineList(args).join(",")
                    + "), should be <path>");
            return 2003;
        }
        try
        {
            FileUtil.createDirectory(workspace.resolve(args[0]));
        }
        catch (Exception e)
        {
            out.writeLine(e.getMessage());
            return 2002;
        }
        return 0;
    }

    /**
     * Moves (renames) a file, force-overwriting any existing file.
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            &lt;existing_name&gt;, &lt;new_name&gt;
     * @param out
     *            The writer to send messages to
     * @return an error code, or 0 (Success).
     */
    public static int builtin_mv(Workspace workspace, String[] args, LineWriter out)
    {
        if (args == null)
        {
            out.writeLine("<source> <destination>");
            out.writeLine("Moves (renames) a file.");
            return 0;
        }
        if (args.length != 2)
        {
            out.writeLine("Wrong number of arguments to builtin mv (" + args.length + ")");
            return 2003;
        }
        String destPath = workspace.resolve(args[1]);
        File dest = new File(destPath);
        // A missing source is reported with 2004 before the existing destination is deleted.
        // delete() fails on a non-empty directory, giving 2002.
        if (!new File(workspace.resolve(args[0])).exists())
        {
            out.writeLine("Failed to move '" + args[0] + "' to '" + args[1] + "': No such file or directory");
            return 2004;
        }
        if (dest.exists())
        {
            if (!dest.delete())
            {
                out.writeLine("Failed to move '" + args[0] + "' to '" + args[1]
                        + "': Could not delete existing destination file");
                return 2002;
            }
        }
        else
        {
            try
            {
                FileUtil.createDirectory(FileUtil.directoryName(destPath));
            }
            catch (Exception e)
            {
                out.writeLine("Failed to move '" + args[0] + "' to '" + args[1] + "': " + e.toString());
                return 2002;
            }
        }
        File src = new File(workspace.resolve(args[0]));
        if (!src.renameTo(dest))
        {
            out.writeLine("Failed to move '" + args[0] + "' to '" + args[1] + "': The operation failed");
            return 2004;
        }
        return 0;
    }

    /**
     * Delete files.
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            the arguments
     * @param out
     *            where the output goes to
     * @return the result of the builtin
     */
    public static int builtin_rm(Workspace workspace, String[] args, LineWriter out)
    {
        if (args == null)
        {
            out.writeLine("[< file>|<pattern>|/w:[pattern list]|/q|/e");
            out.writeLine("Deletes a file or files (if a wildcard '*' is used).");
            return 0;
        }
        // Accepts one to four arguments: a single file or pattern, or a directory followed by up
        // to three switches.
        if (args.length < 1 || args.length > 4)
        {
            out.writeLine("Wrong number of args to builtin rm (" + args.length + ")");
            return 2003;
        }
        if (args.length == 1)
        {
            String fileName = args[0];
            if (!fileName.contains("*"))
            {
                // No wildcard: delete the single file.
                return deleteFile(new File(workspace.resolve(fileName)), out);
            }
            int status = 0;
            File baseFile = new File(workspace.resolve(FileUtil.directoryName(fileName)));
            WildcardFilter filter = new WildcardFilter(FileUtil.baseName(fileName));
            // listFiles returns null when the base is missing or is not a directory, which is
            // reported as 2001.
            File[] files = baseFile.listFiles(filter);
            if (files != null)
            {
                for (File file : files)
                {
                    // Only regular files are removed. Subdirectories matching the pattern are
                    // skipped silently.
                    if (file.isFile())
                    {
                        int deleteStatus = deleteFile(file, out);
                        if (deleteStatus != 0)
                        {
                            // Keeps the most recent failure code but carries on deleting the
                            // remaining matches.
                            status = deleteStatus;
                            continue;
                        }
                        out.writeLine("Deleting file '" + file.getAbsolutePath() + "'");
                    }
                }
                return status;
            }
            out.writeLine(baseFile + " was not found");
            return 2001;
        }
        else
        {
            FileCleaner fileCleaner = new FileCleaner();
            String switches = "";
            boolean recurse = false;
            boolean quiet = false;
            // With more than one argument, args[0] must be a directory and every later argument a
            // switch, keyed by its first two characters.
            for (int argIndex = 1; argIndex < args.length; argIndex++)
            {
                String tmpArg = args[argIndex];
                if (args[argIndex].length() > 2)
                {
                    tmpArg = tmpArg.substring(0, 2);
                }
                boolean validSwitch = true;
                if (tmpArg.compareToIgnoreCase("/w") == 0)
                {
                    // "/w*.o;*.tmp" hands "*.o;*.tmp" to the cleaner.
                    String patternString = args[argIndex].substring(2);
                    fileCleaner.parsePatterns(patternString);
                }
                else if (tmpArg.compareToIgnoreCase("/e") == 0)
                {
                    recurse = true;
                }
                else if (tmpArg.compareToIgnoreCase("/q") == 0)
                {
                    quiet = true;
                }
                else
                {
                    validSwitch = false;
                }
                if (!validSwitch)
                {
                    out.writeLine("Cannot copy directory '" + args[0] + "': Invalid switch '" + tmpArg + "'");
                    return 2003;
                }
                switches += tmpArg + " ";
            }
            fileCleaner.setVerbose(!quiet);
            fileCleaner.setRecursive(recurse);
            String dirname = FileUtil.resolve(workspace.getCurrentDir(), args[0]);
            File dir = new File(dirname);
            if (dir.isDirectory())
            {
                return fileCleaner.delete(dir, out);
            }
            else
            {
                out.writeLine("Error: Cannot delete files from '" + args[0] + "' since is not a directory.");
                return 2;
            }
        }

    }

    /**
     * Usage: rmdir <directory>
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            the arguments
     * @param out
     *            where the output goes to
     * @return the result of the builtin
     */
    public static int builtin_rmdir(Workspace workspace, String[] args, LineWriter out)
    {
        if (args == null)
        {
            out.writeLine("<directory>");
            out.writeLine("Recursively deletes a directory and all its contents.");
            return 0;
        }
        if (args.length != 1)
        {
            out.writeLine("Wrong number of arguments to builtin rmdir (" + new XmlLineList(args).join(",")
                    + "), should be <path>");
            return 2003;
        }
        File file = new File(workspace.resolve(args[0]));
        if (FileUtil.deleteRecursively(file))
        {
            return 0;
        }
        else
        {
            out.writeLine("Failed to delete " + file.getName());
            // The failure is reported, but the command still returns 0, so it never stops a build.
            return 0;
        }
    }

    /**
     * Pauses for the given number of milliseconds (useful for debugging race conditions).
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            the arguments
     * @param out
     *            where the output goes to
     * @return the result of the builtin
     */
    public static int builtin_sleep(Workspace workspace, String[] args, LineWriter out)
    {
        if (args == null)
        {
            out.writeLine("<milliseconds>");
            out.writeLine("Pauses for the specified time (useful for debugging race conditions).");
            return 0;
        }
        if (args.length != 1)
        {
            out.writeLine("Wrong number of arguments to builtin sleep (" + args.length + ")");
            return 2003;
        }
        try
        {
            // A negative value makes Thread.sleep throw IllegalArgumentException. That escapes
            // through invokeBuiltin as a RuntimeException rather than a 2003.
            Thread.sleep(Integer.parseInt(args[0]));
        }
        catch (NumberFormatException e)
        {
            out.writeLine("Invalid arguments to builtin sleep (" + args[0] + " is not a decimal integer)");
            return 2003;
        }
        catch (InterruptedException e)
        {
            // Keep the interrupt visible to the caller.
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    /**
     * Usage: touch &lt; file&gt;
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            the arguments
     * @param out
     *            where the output goes to
     * @return 2003 if there are no arguments, 2002 if there's an error
     *         creating the file or 0 if all goes well.
     */
    public static int builtin_touch(Workspace workspace, String[] args, LineWriter out)
    {
        if (args == null)
        {
            out.writeLine("< file>");
            out.writeLine("Set the timestamp of the specified file, creating a zero"
                    + " length file if it does not exist.");
            return 0;
        }
        if (args.length == 0)
        {
            out.writeLine("No arguments to builtin touch, should be at least one");
            return 2003;
        }
        // Files are handled in order and the loop stops at the first creation failure. Earlier
        // arguments have already been touched or created.
        for (int i = 0; i < args.length; ++i)
        {
            File file = new File(workspace.resolve(args[i]));
            if (file.exists())
            {
                // The result of setLastModified is not checked, so a timestamp that cannot be set
                // still counts as success.
                file.setLastModified(System.currentTimeMillis());
            }
            else
            {
                try
                {
                    file.createNewFile();
                }
                catch (IOException e)
                {
                    out.writeLine("Error creating touch file " + file.getName());
                    return 2002;
                }
            }
        }
        return 0;
    }

    /**
     * Checks for the existence of a file.
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            the arguments
     * @param out
     *            where the output goes to
     * @return a non-zero result if the file does not exist.
     */
    public static int builtin_fileexists(Workspace workspace, String[] args, LineWriter out)
    {
        return builtin_dirfileexists(workspace, args, out, true);
    }

    /**
     * Checks for the existence of a directory.
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            the arguments
     * @param out
     *            where the output goes to
     * @return a non-zero result if the directory does not exist.
     */
    public static int builtin_direxists(Workspace workspace, String[] args, LineWriter out)
    {
        return builtin_dirfileexists(workspace, args, out, false);
    }

    /**
     * Checks for the existence of a file or directory.
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            the arguments
     * @param out
     *            where the output goes to
     * @param fileCheck
     *            true to check for a file, false to check for a directory.
     * @return a non-zero result if the path does not exist.
     */
    public static int builtin_dirfileexists(Workspace workspace, String[] args, LineWriter out, boolean fileCheck)
    {
        File fileToCheck = null;
        boolean fileExists = false;
        boolean correctTypeUnder = false;
        String correctType = null;
        String commandName = null;
        if (fileCheck)
        {
            correctType = "file";
            commandName = "fileexists";
        }
        else
        {
            correctType = "directory";
            commandName = "direxists";
        }
        if (args == null)
        {
            out.writeLine("<" + correctType + ">");
            out.writeLine("Returns a non-zero result if the " + correctType + "does not exist.");
            return 0;
        }
        // At most three arguments: the path, then up to two switches, each keyed by its first two
        // characters.
        if (args.length < 1 || args.length > 3)
        {
            out.writeLine("Wrong number of arguments to builtin " + commandName + " (" + new XmlLineList(args).join(",")
                    + "), should be <filename> [/n] [/e\"error message\"]");
            return 2003;
        }
        boolean notSwitch = false;
        //They want to invert the sense of func - i.e if the file 
        //exists they want an error
        String errorMsg = "";
        for (int argIndex = 1; argIndex < args.length; argIndex++)
        {
            String tmpArg = args[argIndex];
            boolean validSwitch = true;
            if (args[argIndex].length() > 2)
            {
                tmpArg = tmpArg.substring(0, 2);
            }
            if (tmpArg.compareToIgnoreCase("/n") == 0)
            {
                notSwitch = true;
            }
            else if (tmpArg.compareToIgnoreCase("/e") == 0)
            {
                //The rest of the argument is the error message
                String arg = args[argIndex];
                // The rest of the argument is the message, so "/eBuild it first" gives "Build it
                // first".
                errorMsg = arg.substring(2, arg.length());
            }
            else
            {
                validSwitch = false;
            }
            if (!validSwitch)
            {
                out.writeLine("Invalid argument to builtin " + commandName + " :" + tmpArg);
                return 2003;
            }
        }
        fileToCheck = new File(workspace.resolve(args[0]));
        fileExists = fileToCheck.exists();
        boolean passed = fileExists;
        String errorPrefix = "'" + fileToCheck.getAbsolutePath() + "'";
        if (fileCheck)
        {
            correctTypeUnder = fileToCheck.isFile();
        }
        else
        //directory
        {
            correctTypeUnder = fileToCheck.isDirectory();
        }

        // The type check runs before /n is applied. A path of the wrong type therefore fails with
        // 2 even when /n asks for it not to exist.
        if (fileExists && !correctTypeUnder)
        {
            out.writeLine("Error: " + errorPrefix + " is not a " + correctType);
            return 2;
        }
        if (notSwitch)
        {
            passed = !passed;
        }
        if (passed)
        {
            return 0;
        }
        if (!fileExists)
        {
            out.writeLine("Error: " + errorPrefix + " " + correctType + " does not exist");
        }
        else
        {
            out.writeLine("Error: " + errorPrefix + " " + correctType + " exists");
        }
        // This compares identity. errorMsg is still the initial literal unless an /e switch
        // replaced it, and only then is the extra line written.
        if ("" != errorMsg)
        {
            out.writeLine(errorMsg);
        }
        return 2;
    }

    /**
     * Print a file to std out.
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            the arguments
     * @param out
     *            where the output goes to
     * @return the result of the builtin
     * @throws IOException
     *             if the file could not be read
     */
    public static int builtin_print(Workspace workspace, String[] args, LineWriter out) throws IOException
    {
        if (args == null)
        {
            out.writeLine("< file>");
            out.writeLine("Print the contents of the file to standard output.");
            return 0;
        }
        if (args.length != 1)
        {
            out.writeLine("Wrong number of arguments to builtin print (" + new XmlLineList(args).join(",")
                    + "), should be <filename>");
            return 2003;
        }
        File file = new File(workspace.resolve(args[0]));
        if (!file.exists())
        {
            out.writeLine(file + " does not exist");
            return 2001;
        }
        FileReader fileReader = null;
        LineNumberReader reader = null;
        try
        {
            fileReader = new FileReader(file);
            reader = new LineNumberReader(fileReader);
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                out.writeLine(line);
            }
        }
        finally
        {
            // Both readers are closed, and IOExceptions from the close calls are not passed on. A
            // read error during printing still propagates to the caller.
            IoUtils.closeQuietly(fileReader);
            IoUtils.closeQuietly(reader);
        }
        return 0;
    }
    
    /**
     * Builtin crash command; it is disabled and only reports so.
     * 
     * @param workspace
     *            the current workspace
     * @param args
     *            the arguments
     * @param out
     *            where the output goes to
     * @return the result of the builtin
     */
    public static int builtin_crash(Workspace workspace, String[] args, LineWriter out)
    {
        // The usage text describes an exception, but this builtin never throws. It always reports
        // that it is disabled and returns 2.
        if (args == null)
        {
            out.writeLine("[<message>]");
            out.writeLine("Throw an IOException for debugging purposes with optional message.");
            return 0;
        }
        out.writeLine("Builtin 'crash' command disabled.");
        return 2;
    }

    /**
     * Delete a file. If the file cannot be deleted this method reports an
     * informative message.
     * 
     * @param file
     *            the file to delete
     * @param out
     *            where to write messages to
     * @return an error code, or 0 if successful.
     */
    public static int deleteFile(File file, LineWriter out)
    {
        if (file.exists())
        {
            if (file.delete())
            {
                return 0;
            }
            // A failed delete of a writable file is attributed to the file being in use, since
            // File.delete gives no reason.
            if (!file.canWrite())
            {
                out.writeLine("Failed to remove '" + file.getName() + "': The file may be read-only");
                return 2002;
            }
            out.writeLine("Failed to remove '" + file.getName() + "': The file may be in use");
            return 2002;
        }
        out.writeLine("Cannot remove '" + file.getName() + "': No such file or directory");
        return 2001;
    }

    /**
     * @return the syntax a pithy explanation of the command usage.
     */
    public final String getSyntax()
    {
        return syntax;
    }

    /**
     * @return the description of what this command does
     */
    public final String getDescription()
    {
        return description;
    }

    /**
     * @return the simple name of the command as a string.
     */
    public final String getName()
    {
        return name;
    }

    public int compareTo(Object other)
    {
        // Throws ClassCastException for anything other than a BuiltinCommand. Commands sort by
        // name.
        BuiltinCommand command = (BuiltinCommand) other;
        return this.name.compareTo(command.name);
    }
}
