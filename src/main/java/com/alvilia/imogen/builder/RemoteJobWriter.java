/*
 * Writes an XML document to disk describing one job and the worker it is meant for. The
 * constructor records the job's dependencies as the required set, the optional setters add the
 * already-sent and sent sets, and saveTo writes everything. When a result is given, saveTo also
 * writes the command's return code and output. File checksums are written in hexadecimal, with 0
 * standing for a missing one.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Command;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.WorkerDatabase;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public final class RemoteJobWriter
{
    private Workspace context;
    private BuildInfo worker;
    private Job task;
    private Set alreadySent;
    private Set required;
    private Set sent;

    public RemoteJobWriter(Workspace context, BuildInfo worker, Job task)
    {
        this.context = context;
        this.worker = worker;
        this.task = task;

        BuildFileSet inputs = task.getAllDependencies();

        // The TreeSet keeps the written file lists sorted, which needs the dependency elements to
        // be mutually comparable, or addAll throws ClassCastException.
        this.required = new TreeSet();
        this.required.addAll(inputs);
    }

    /**
     * Copies the given set, as setSent does, so later changes to the caller's set are not written.
     * A set never given stays null and its section is omitted. A null argument throws
     * NullPointerException.
     */
    public final void setAlreadySent(Set set)
    {
        this.alreadySent = new TreeSet();
        this.alreadySent.addAll(set);
    }

    public final void setSent(Set set)
    {
        this.sent = new TreeSet();
        this.sent.addAll(set);
    }

    /**
     * The parent directory is created first so that opening the file can succeed.
     */
    public final void saveTo(CommandResult result, String path)
    {
        PrintStream out = null;
        FileOutputStream stream = null;

        try
        {
            FileUtil.createDirectory(FileUtil.directoryName(path));

            stream = new FileOutputStream(path);
            out = new PrintStream(stream);
            // PrintStream does not throw IOException while writing, so the catch below only sees
            // failures from the steps before this call.
            writeXml(result, out);

            IoUtils.closeQuietly(out);
        }
        catch (IOException ex)
        {
            System.out.println("Error saving " + path + ": " + ex);
        }
        finally
        {
            // Runs on every path, so the file handle is released even when an exception was
            // thrown.
            IoUtils.closeQuietly(stream);
        }
    }

    private void writeXml(CommandResult result, PrintStream out)
    {
        Tool tool = task.getTool();

        out.println("<?xml version=\"1.0\"?>");
        out.println("<remote-job>");
        out.println("\t<name>" + task.getName() + "</name>");

        // Pass-through jobs carry no version; other versions are written in hex, e.g. 255 as ff.
        if (!task.isPassThrough())
        {
            out.println("\t<version>" + Long.toHexString(task.getVersion().longValue()) + "</version>");
        }

        out.println("\t<inputs>");

        for (Iterator i = task.getInputList().iterator(); i.hasNext();)
        {
            ConfigEntry input =(ConfigEntry)i.next();

            out.println("\t\t"
                + new StringBuilder("<resource name=\"").append(input.getName()).append("\" checksum=\"").append(
                        checksumOf(input.getSetting())).append("\">").append(input.getTitle()).append("</resource>").toString());
        }

        // Only tool databases whose file for this worker already exists are listed as inputs, each
        // with its checksum.
        if (tool != null)
        {
            for (Iterator i = tool.getDatabases().iterator(); i.hasNext();)
            {
                WorkerDatabase db =(WorkerDatabase)i.next();

                if (db.workerFor(worker).exists())
                {
                    out.println("\t\t" + formatResource(db.workerFor(worker)));
                }
            }
        }

        out.println("\t</inputs>");

        out.println("\t<outputs>");

        for (Iterator i = task.getOutputList().iterator(); i.hasNext();)
        {
            ConfigEntry output =(ConfigEntry)i.next();

            out.println("\t\t<resource name=\"" + output.getName() + "\">" + output.getTitle() + "</resource>");
        }

        // Every tool database is listed as an output whether or not its file exists yet, and the
        // databases section below repeats the same list.
        if (tool != null)
        {
            for (Iterator i = tool.getDatabases().iterator(); i.hasNext();)
            {
                WorkerDatabase db =(WorkerDatabase)i.next();
                out.println("\t\t<resource name=\"" + db.getName() + "\">" + db.workerFor(worker).getFullPath() + "</resource>");
            }
        }

        out.println("\t</outputs>");

        if (tool != null)
        {
            out.println("\t<databases>");

            for (Iterator i = tool.getDatabases().iterator(); i.hasNext();)
            {
                WorkerDatabase db =(WorkerDatabase)i.next();
                out.println("\t\t<resource name=\"" + db.getName() + "\">" + db.workerFor(worker).getFullPath() + "</resource>");
            }

            out.println("\t</databases>");
        }

        out.println("\t<workspace>" + context.getDirPath() + "</workspace>");
        out.println("\t<environment>" + (task.commands).getTool() + "</environment>");

        if (tool != null)
        {
            out.println("\t<relocate>" + tool.getRelocation().name() + "</relocate>");
            out.println("\t<prelocate>" + tool.getPrelocation().name() + "</prelocate>");
        }

        out.println("\t<cwd>" + task.getWorkingDirectory() + "</cwd>");

        out.println("\t<steps>");

        // One step element is written per command, in iteration order; ignorefail appears only
        // when it is set.
        for (Iterator i = (task.commands).iterator(); i.hasNext();)
        {
            Command command = (Command)i.next();
            out.println("\t\t<step>");
            out.println("\t\t\t<command>" + command.getCommand() + "</command>");
            out.println("\t\t\t<arguments>" + command.getArguments() + "</arguments>");

            if (command.isIgnoreFail())
            {
                out.println("\t\t\t<ignorefail>true</ignorefail>");
            }

            out.println("\t\t</step>");
        }

        out.println("\t</steps>");

        if (worker != null)
        {
            out.println("\t<worker>" + worker.getName() + "</worker>");
        }

        // Sections for sets that were never given are left out.
        writeSet(alreadySent, "already-sent", out);
        writeSet(required, "required", out);
        writeSet(sent, "sent", out);

        // With a null result the document ends after the file sets, without a return code or
        // output.
        if (result != null)
        {
            out.println("\t<error>" + result.getReturnCode() + "</error>");
            out.println("\t<tty>");
            result.writeOutput(out);
            out.println("\t</tty>");
        }

        out.println("</remote-job>");
    }

    private void writeSet(Set set, String name, PrintStream out)
    {
        if (set != null)
        {
            out.println("\t<" + name + ">");

            for (Iterator i = set.iterator(); i.hasNext();)
            {
                BuildFile file = (BuildFile)i.next();

                out.println("\t\t" + formatResource(file));
            }

            out.println("\t</" + name + ">");
        }
    }

    private String formatResource(BuildFile resource)
    {
        return "<resource checksum=\"" + checksumOf(resource) + "\">" + resource.getFullPath() + "</resource>";
    }

    /**
     * A null or zero checksum logs a warning and writes 0. Other values are written in hex, e.g.
     * 4096 as 1000, and a negative one such as -1 as sixteen f digits.
     */
    private static String checksumOf(BuildFile resource)
    {
        Long checksum = resource.getLimit();

        if (checksum == null || checksum.longValue() == 0)
        {
            Logger2.getInstance().warn("Checksum of " + resource + " was " + checksum);

            return "0";
        }

        return (Long.toHexString(checksum.longValue()));
    }
}
