/*
 * Output window that runs one Job on a remote worker and writes its progress as text lines. The
 * constructor sets the window title and calls startBackground. run2 first prints the job's inputs,
 * outputs and trimmed, non-blank environment lines. It then builds a RemoteJobWriter, assigns the
 * job to the worker, distributes it and forwards every output line here. On failure it reports the
 * return code and saves a debug record. The worker's job is cleared afterwards whatever happens.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.RemoteJobWriter;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.remote.RemoteWorker;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.util.XmlLineList;

import java.util.Iterator;

import org.eclipse.swt.widgets.Display;

public final class CommandJob extends OutputWindow
{
	private RemoteWorker context;
    private BuildManager config;
    private Job command;

    public CommandJob(Display display, BuildManager config, RemoteWorker context, Job job)
	{
        // The title reads "<job name> on <host>": a job named compile on host build01 gives
        // "compile on build01".
        super(display, job.getName() + " on " + context.getWorker().getHost().toString());
		this.config = config;
        this.context = context;
		command = job;
        startBackground();
	}

	public final void run2() 
	{ 
        appendLine("Executing " + command.getName());
        appendLine("\nInputs");
        appendLine("------");
        for (Iterator iter = command.getInputList().iterator(); iter.hasNext();)
        {
            ConfigEntry input = (ConfigEntry)iter.next();
            appendLine(input.toString());
        }
        appendLine("\nOutputs");
        appendLine("-------");
        for (Iterator iter = command.getOutputList().iterator(); iter.hasNext();)
        {
            ConfigEntry output = (ConfigEntry)iter.next();
            appendLine(output.toString());
        }
        appendLine("\nEnvironment");
        appendLine("-----------");
        // The tool text is split on newlines, every line is trimmed and blank lines are dropped,
        // so only non-empty environment lines are printed.
        XmlLineList environment = new XmlLineList(command.commands.getTool().split("\n")).trimAll();
        environment.removeBlankLines();
        for (String line : (Iterable<String>) environment)
        {
            appendLine(line);
        }
        appendLine("");

        RemoteJobWriter jobWriter;
        try
        {
            // The writer is created before the job is assigned to the worker, so a BuildException
            // here (rethrown wrapped) leaves the worker's job unchanged.
            jobWriter = new RemoteJobWriter(config.getContext(), context, command);
        }
        catch (BuildException ex)
        {
            throw new BuildException(ex);
        }

        // Assigning the job comes before distribute; the finally block below resets it.
        context.setJob(command);
        try
        {
        CommandResult result = context.distribute(config);
        // Output is closed before forEachLine passes each captured line into this window through
        // OutputLineForwarder.
        result.closeOutput();
        result.forEachLine(new OutputLineForwarder(this));
        if (result.failed())
        {
            appendLine(command.getName() + " returned error code " + result.getReturnCode());

            // The record is named after the first output entry's setting job plus ".drx", so a job
            // named app gives "app.drx". An empty output list makes get(0) throw here.
            String outputFile = ((ConfigEntry)command.getOutputList().get(0)).getSetting().getJob() + ".drx";
            appendLine("Saving debug record to " + outputFile);
            jobWriter.saveTo(result, outputFile);
        }
        else
        {
            appendLine(command.getName() + " completed successfully");
        }
        }
        finally
        {
            // Clears the worker's current job after success, failure or an exception.
            context.setJob((BuildJob)null);
        }
	}
}
